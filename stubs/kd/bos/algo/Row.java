// Stand-in for the business platform (kd.bos).
package kd.bos.algo;

public interface Row {
	Object get(String field);
}
