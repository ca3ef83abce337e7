package com.valvoza.booklib.infra;

public enum ThreeStateBool {
	/**
	 * Unknown lets a value stay undecided instead of defaulting to False.
	 */
	False, True, Unknown;
}
