// Stand-in for the host platform: one row of a data set.
package kd.bos.algo;

import java.math.BigDecimal;

/** One data set row; getters convert numbers and numeric text, null stays null. */
public interface Row {

    Object get(String name);

    Object get(int index);

    String getString(String name);

    Long getLong(String name);

    BigDecimal getBigDecimal(String name);
}
