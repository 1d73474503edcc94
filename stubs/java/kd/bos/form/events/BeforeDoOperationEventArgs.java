// Stand-in for the host platform: event arguments before a form operation runs.
package kd.bos.form.events;

/** Event arguments before a form operation runs (only passed around by the code). */
public class BeforeDoOperationEventArgs {
}
