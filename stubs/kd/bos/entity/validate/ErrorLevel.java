// Stand-in for the business platform (kd.bos).
package kd.bos.entity.validate;

public enum ErrorLevel {
	Error, FatalError
}
