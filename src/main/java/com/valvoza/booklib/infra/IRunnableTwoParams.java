package com.valvoza.booklib.infra;

public interface IRunnableTwoParams<T,S> {
	
	 /**
	  * Cannot throw checked exceptions, unlike the one-parameter variant.
	  */
	 void run(T firstParam, S secondParam); 

}
