/*
 * An empty class with no fields or methods.
 */
package com.valvoza.commons.utils;

public class ResourceConsumptionRestriction {}
