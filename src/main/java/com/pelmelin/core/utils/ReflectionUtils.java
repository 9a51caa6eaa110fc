package com.pelmelin.core.utils;

import com.pelmelin.core.fragments.BaseFragment;

import java.lang.reflect.InvocationTargetException;

/**
 * Utility class for handling Java Reflection
 */
public class ReflectionUtils {
	private static final String TAG = "ReflectionUtils";

	// Start of method constants
	public static final String CLASS_BARCODE_SCANNER = "com.google.mlkit.vision.barcode.BarcodeScanner";
	public static final String CLASS_FACE_DETECTION = "com.google.mlkit.vision.face.FaceDetection";
	public static final String CLASS_GSON = "com.google.gson.Gson";
	public static final String CLASS_MRTD_SESSION_MANAGER = "nl.galtatia.iddoc.connector.model.MRTDSessionManager";
	public static final String CLASS_NFC_LOCATION_MANAGER = "nl.galtatia.nfclocation.NFCLocationManager";
	public static final String CLASS_NFC_NAVIGATION_HELPER = "com.pelmelin.nfc.fragments.NFCNavigationHelper";
	public static final String METHOD_NFC_NAVIGATION_HELPER_GET_FRAGMENT_CLASS = "getFragmentClass";
	public static final String CLASS_VIZ_NAVIGATION_HELPER = "com.pelmelin.mrz.fragments.VIZNavigationHelper";
	public static final String METHOD_VIZ_NAVIGATION_HELPER_GET_FRAGMENT_CLASS = "getFragmentClass";
	public static final String CLASS_VIZ_CAPTURE_VIEW = "nl.galtatia.ocr.vizcapture.api.VIZCaptureView";
	public static final String METHOD_VIZ_CAPTURE_VIEW_INIT_ENGINE = "initEngine";
	public static final String CLASS_TRUSTED_CERT_STORE = "nl.galtatia.cert.TrustedCertStore";
	public static final String CLASS_CERT_UTIL = "nl.galtatia.cert.CertUtil";
	public static final String METHOD_CERT_UTIL_GET_TRUSTED_CERT_STORE_FROM_MASTER_LIST = "getTrustedCertStoreFromMasterList";
	// End of method constants

	/**
	 * Returns a Class by based on its name, return null if not found.
	 *
	 * @param className The name of the class, e.g. "nl.galtatia.nfcreader.NFCManager".
	 * @param canFail   Whether a failure to find the requested class should be logged.
	 * @return The Class that was found by the given class name, e.g. "NFCManager".
	 */
	public static Class<?> getClassByName(String className, boolean canFail) {
		// A null name returns null without logging, even when canFail is true.
		try {
			return className == null ? null : Class.forName(className);
		} catch (ClassNotFoundException e) {
			// canFail only controls whether the miss is logged; the method returns null either
			// way.
			if (canFail) {
				LogUtils.e(TAG, "Could not get class \"" + className + "\" by reflection: " + e.getMessage());
			}
			return null;
		}
	}

	/**
	 * Invokes a given static method with given arguments and desired return type, check if it returns null or an
	 * instance of returnType. Return null if not found or if the result is not an instance of returnType.
	 *
	 * @param className      The name of the class to be used, e.g. "nl.galtatia.nfcreader.NFCManager".
	 * @param method         The name of the static method to be invoked, e.g. "takePhoto".
	 * @param returnType     The desired return type, e.g. "Void.class".
	 * @param methodSettings An array with the parameter types of the static method, e.g. "[File.class,
	 *                       NFCPhotoCapturedListener.class]".
	 * @param methodValues   An array with the parameter values to be used in the static method, e.g. "[photoFile,
	 *                       nfcPhotoListener]".
	 * @param canFail        Whether a failure to find or access the requested method should be logged.
	 * @return The value that is returned by the static method (if present).
	 * @throws InvocationTargetException if the invoked static method throws an exception.
	 */
	@SuppressWarnings("SameParameterValue")
	public static <T> T invokeStaticMethod(String className, String method, Class<T> returnType,
	                                       Class<?>[] methodSettings, Object[] methodValues, boolean canFail)
			throws InvocationTargetException {
		try {
			// Class.forName initializes the class, so its static initializers run on first lookup.
			Class<?> c = Class.forName(className);
			// getDeclaredMethod needs the exact parameter types, so a subclass or boxed type in
			// methodSettings fails with NoSuchMethodException. The null receiver only works for a
			// static method.
			Object result = c.getDeclaredMethod(method, methodSettings).invoke(null, methodValues);
			// isInstance is false for null, so a method that returns null or a value of another
			// type gives the same null as a failed lookup.
			if (returnType.isInstance(result)) {
				return returnType.cast(result);
			}
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
			// Exceptions thrown inside the invoked method are not caught here and reach the caller
			// wrapped in InvocationTargetException.
			if (canFail) {
				LogUtils.e(TAG, "Could not invoke method \"" + className + "." + method + "\" by reflection: " +
						e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Enum for NFC Fragments to be able to use them as an input for the NFCNavigationHelper method called with
	 * reflection.
	 */
	public enum NFC {
		NFC,
		NFC_RESULT
	}

	/**
	 * Calls the method getFragmentClass from VIZNavigationHelper by reflection.
	 *
	 * @param viz The Fragment to be used as an input for the getFragmentClass method in VIZNavigationHelper.
	 * @return The value that is returned by the getFragmentClass static method from VIZNavigationHelper, or null if
	 * it could not be invoked.
	 * @throws IllegalStateException if the getFragmentClass method throws an exception.
	 */
	public static Class<? extends BaseFragment> getFragmentClass(VIZ viz) {
		// return the fragment class depending on the Fragment enum value defined in the parameter
		try {
			// The raw Class.class result is returned unchecked as a BaseFragment subclass. Passing
			// viz.getClass() as the parameter type requires getFragmentClass to take exactly VIZ,
			// and a null viz throws NullPointerException here.
			return invokeStaticMethod(CLASS_VIZ_NAVIGATION_HELPER, METHOD_VIZ_NAVIGATION_HELPER_GET_FRAGMENT_CLASS,
					Class.class, new Class[]{viz.getClass()}, new Object[]{viz}, true);
		} catch (InvocationTargetException e) {
			// this is because of an exception within the called static method
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Enum for VIZ Fragments to be able to use them as an input for the VIZNavigationHelper method called with
	 * reflection.
	 */
	public enum VIZ {
		DOCUMENT_SELECTION,
		VIZ_ANIMATION,
		VIZ,
		VIZ_MANUAL_INPUT,
		VIZ_CONFIRMATION,
		VIZ_RESULT
	}

	/**
	 * Calls the method getFragmentClass from NFCNavigationHelper by reflection.
	 *
	 * @param nfc The Fragment to be used as an input for the getFragmentClass method in NFCNavigationHelper.
	 * @return The value that is returned by the getFragmentClass static method from NFCNavigationHelper, or null if
	 * it could not be invoked.
	 * @throws IllegalStateException if the getFragmentClass method throws an exception.
	 */
	public static Class<? extends BaseFragment> getFragmentClass(NFC nfc) {
		// return the fragment class depending on the Fragment enum value defined in the parameter
		try {
			// The same rules apply as for the VIZ variant: the exact NFC parameter type, a null
			// nfc throws, and a lookup failure returns null.
			return invokeStaticMethod(CLASS_NFC_NAVIGATION_HELPER, METHOD_NFC_NAVIGATION_HELPER_GET_FRAGMENT_CLASS,
					Class.class, new Class[]{nfc.getClass()}, new Object[]{nfc}, true);
		} catch (InvocationTargetException e) {
			// this is because of an exception within the called static method
			throw new IllegalStateException(e.getMessage());
		}
	}
}
