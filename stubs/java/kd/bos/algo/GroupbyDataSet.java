// Stand-in for the host platform: a data set being grouped.
package kd.bos.algo;

/** Grouping of a data set: add sums, then finish() gives the grouped data set. */
public interface GroupbyDataSet {

    GroupbyDataSet sum(String column);

    DataSet finish();
}
