/*
 * Converts internal data-model objects into external wrapper types by reflection. For each source
 * object it finds a public one-argument constructor of the target class that accepts the object,
 * and invokes it. Lists become arrays whose runtime component type is the target class. A failed
 * list conversion throws, while a failed single conversion returns null. Every call is timed, list
 * conversions also count calls and sizes per target type, and an external email can be mapped back
 * to its internal object.
 */
package com.valvoza.db.externalDbProxy;

import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.commons.interfaces.IDBIntefaceConverter;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StateCounterUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.List;

import org.apache.log4j.Logger;

public class DBIntefaceCoverter implements IDBIntefaceConverter {

	private static final Logger logger = Logger.getLogger(DBIntefaceCoverter.class);
	
	public static <T, S, W extends T> T[] convertList(List<S> origList, Class<W> implementingType) {
		final PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: DBInterfaceConverter - convertList");
		// Statistics are recorded before converting, so conversions that later fail are still
		// counted.
		recordStatistics(origList, implementingType);
		T[] res = convertArray(origList, implementingType);
		perfUtil.stop();
		return res; 
	}

	private static <T, S, W extends T> void recordStatistics(List<S> origList, Class<W> implementingType) {
		StateCounterUtil statistics = StatisticsCollector.getStateCounterUtilByName("External: DBInterfaceConverter - statistics");
		// "Count" totals all list conversions, and the type-name key counts them per target. The
		// ListSize key adds up sizes: lists of 3 and 5 EmailEx add 8.
		statistics.addToValue("Count", 1L);
		statistics.addToValue(implementingType.getName(), 1L);
		if (ListUtil.isEmpty(origList)){
			// Adds 0 instead of calling size(), which would fail on a null list.
			statistics.addToValue("ListSize" + implementingType.getName(), 0L);
		} else {
			statistics.addToValue("ListSize" + implementingType.getName(), origList.size());
		}
	}

	private static <T, S, W extends T> T[] convertArray(List<S> origList, Class<W> implementingType) {
		int size = 0;
		if (origList != null) {
			size = origList.size();
		}
		// The array is created with implementingType as its component type. For example,
		// EmailEx.class yields a real EmailEx[], which is why callers can cast the result.
		T[] ret  = (T[]) Array.newInstance(implementingType, size);
		
		// Returns early for null or empty input, so get(0) below is never called on an empty list.
		if (size == 0){
			return ret;
		}
		
		// the constructor is looked up once, from the first element
		try {
			S obj1 = origList.get(0);
			// A null first element matches no constructor, so the whole list fails.
			Constructor<W> constructor = findConstructor(obj1, implementingType);
			for (int i = 0; i<origList.size(); i++) {
				S s = origList.get(i);
				ret[i] = constructor.newInstance(s);
			}
		} catch (Exception e) {
			// Any failure is logged and rethrown as an unchecked exception. Every element must
			// therefore fit the constructor chosen for the first one.
			logger.error("caught exception: " , e);
			throw new IllegalStateException("Failed to convert list to " + implementingType.getName(), e);
		} 
		return ret;
	}

	/** Find the constructor of implementingType that takes an object from the received type as argument */		
	private static <W> Constructor<W> findConstructor(Object obj, Class<W> implementingType) {	
		// Only public constructors are checked. The first one whose single parameter type
		// accepts the object wins.
		Constructor<?>[] constructors = implementingType.getConstructors();
		// getConstructors returns public constructors in no set order, so if several accept the
		// object, which one is picked is not fixed.
		for (Constructor<?> ctorCandidate: constructors){
			Class<?>[] ctorArgs = ctorCandidate.getParameterTypes();
			// isInstance accepts subclasses and implementors of the parameter type, and it never
			// accepts null.
			if (ctorArgs.length == 1 && ctorArgs[0].isInstance(obj)){
				return (Constructor<W>) ctorCandidate;
			}
		}
		// convertArray rethrows this as IllegalStateException, while convertObject logs it and
		// returns null.
		throw new IllegalArgumentException("Couldn't find a constructor of implementingType that takes an object from the received type as argument.");
	}


	public static <T, S, W extends T> T convert(Object origObj, Class<W> implementingType) {
		final PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: DBInterfaceConverter - convert");
		T res = convertObject(origObj, implementingType);
		perfUtil.stop();
		return res;
	}
	
	private static <T, S, W extends T> T convertObject(Object origObj, Class<W> implementingType) {
		// Returning early here keeps findConstructor from throwing on null.
		if (origObj == null){
			return null;
		}
		
		try {
			Constructor<W> constructor = findConstructor(origObj, implementingType);
			return constructor.newInstance(origObj); 
		} catch (Exception e) {
			logger.error("caught exception: " , e);
		}
		// Reached only after a failure, so callers cannot tell a null input from a failed
		// conversion.
		return null;
	}
	
	public static Integer[] convertIntegerList(List<Integer> origList) {
		int size = 0;
		if (origList != null) {
			size = origList.size();
		}
		Integer[] ret  = (Integer[]) Array.newInstance(Integer.class, size);
		
		if (size == 0 || origList == null){
			return ret;
		}
		
		// References are copied as they are, so null entries stay null.
		for (int index = 0; index < size; index++) {
			Integer obj = origList.get(index);
			ret[index] = obj;
		}
		
		return ret;
		
	}

	@Override
	public IEmail getImplementor(IEmailEx emailEx) {
		if (emailEx == null) {
			return null;
		}
		
		// Any other IEmailEx implementation throws ClassCastException. The internal email is read
		// straight from EmailEx's field.
		EmailEx emailExConcrete = (EmailEx) emailEx;
		return emailExConcrete.email;
	}

	


}
