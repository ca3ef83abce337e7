package com.valvoza.booklib.infra;

/**
 * Builds a service on demand; implementations decide whether instances are shared.
 */
public interface IServiceFactory<T> {
	T build();
}
