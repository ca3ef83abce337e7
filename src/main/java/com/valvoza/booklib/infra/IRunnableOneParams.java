package com.valvoza.booklib.infra;

public interface IRunnableOneParams<T> {
	
	 /**
	  * Unlike the two-parameter variant, run may throw any Throwable, including Errors.
	  */
	 void run(T param) throws Throwable; 

}
