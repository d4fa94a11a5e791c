/*
 * Locates and checks the license file for one target adapter type, then formats its details for
 * display. Construction maps the adapter to a Type and derives the expected file name, product
 * code and version. When a license is required, it also builds the path under the
 * ART_ROOT-relative conf directory and checks the file. validateLicense() then runs the SagLic
 * checks in order, stopping at the first failure with a reason in errorMessage, and fills the lic*
 * fields. getInfo() reports either those fields or the collected error text, so it should be
 * called after validateLicense().
 */
package com.zallador.ada.reptor.sqlclt;

import com.zallador.ada.reptor.util.Define;
import com.zallador.common.lic.SagLic;
import com.zallador.common.lic.SagLicException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ArtLicense {

	public static final int NO_LIC_RUNNING = 30; 

	/**
	 * Two spaces, then the label left-justified to 18 characters, for example "  Product Code
	 * : ARTPG".
	 */
	private static final String FORMAT_STRING = "  %-18s : %s";
	private static final String CHECKER_PREFIX = " - SagLic:";

	private static final String PRODUCT_INFO = "ProductInfo";
	private static final String PRODUCT_CODE = "ProductCode";
	private static final String PRODUCT_NAME = "ProductName";
	private static final String PRODUCT_VERSION = "ProductVersion";
	private static final String SERIAL_NUMBER = "SerialNumber";
	private static final String SALES_INFO = "SalesInfo";
	private static final String LICENSE_KEY = "LicenseKey";
	private static final String CUSTOMER_ID = "CustomerID";
	private static final String CUSTOMER_NAME = "CustomerName";
	private static final String OPERATING_SYSTEM = "OS";
	private static final int POTENTIAL_SB_SIZE = 128;
	private static final String ART_ROOT = "ART_ROOT";

	/**
	 * Each constant pairs a short identifier with the product name used in messages; the
	 * identifier becomes the license file name stem and, upper-cased, the ProductCode the license
	 * must carry.
	 */
	public enum Type {

		TARGETADAPTER("art", "Event Replicator Target Adapter"),
		ANALYTICS("artan", "Target Adapter for Analytics"),
		DB2("artdb", "Target Adapter for DB2"),
		JMS("artjm","Target Adapter for JMS"),
		ORACLE("artor", "Target Adapter for Oracle"),
		POSTGRESQL("artpg", "Target Adapter for PostgreSQL"),
		MSSQL("artsq", "Target Adapter for MSSQL"),
		SYBASE("artsy", "Target Adapter for Sybase"),
		TERRACOTTA("arttc", "Target Adapter for Terracotta"),
		TERADATA("arttd", "Target Adapter for Teradata"),
		MYSQL("artys", "Target Adapter for MySQL"),
		USERTARGET("artut", "Target Adapter for User Targets");

		private String identifier;
		private String productName;
		private Type(String id, String name) {

			identifier = id;
			productName = name;
		}
	}

	private boolean licenseRequired = false;
	private String defaultPathToLicenseDirectory;
	/**
	 * Set at construction from the file lookup; when false, validateLicense rejects any path
	 * before calling SagLic.
	 */
	private boolean licenseStatus;
	private String fullPathToCurrentLicenseFile;
	private StringBuilder errorMessage = new StringBuilder();

	private String licenseFileName; 
	private String licenseProductCode;
	private String licenseProductName;
	private String licenseProductVersion;

	/**
	 * Written only by the no-argument validateLicense(), and read by getInfo() to choose between
	 * the details view and the error view.
	 */
	private boolean licenseValid;
	
	/**
	 * These display fields keep "n/a" when their parameter cannot be read, because those reads
	 * never fail validation.
	 */
	private String licSerialNumber = "n/a";
	private String licKey = "n/a";
	private String licCustomerID = "n/a";
	private String licCustomerName = "n/a";
	private String licOperatingSystem = "n/a";
	private String licProductName = "n/a";
	private String licProductCode = "n/a";
	private String licProductVersion = "n/a";
	private String licExpirationDate;
	
	private boolean evaluationExpired = false;
	private Type type;
	
	/**
	 * True only when the general TARGETADAPTER license file is missing and the file checks apply;
	 * getInfo() then returns an empty buffer and isGeneralLicense() reports false.
	 */
	private boolean noGeneralLicense = false;
	/**
	 * Days left until expiry, assigned only for licenses with a finite expiration date; otherwise
	 * it keeps its initial 0.
	 */
	private int _daysToExpire;
	
	public ArtLicense(String className, boolean licenseRequired) {
		
		// The listed merge and analytics class names map to their own license types, and every
		// other class name falls back to the user-target license; each branch passes true for the
		// required flag.
		switch (className) {
		case "com.zallador.adabas.terracotta.target.TerracottaMerge":
		case "com.zallador.adabas.terracotta.target.Terracotta":
		case "com.zallador.adabas.terracottadb.TerracottaDb":
			setParameter(Type.TERRACOTTA, true);
			break;
		case "com.zallador.adabas.target.Apama":
			setParameter(Type.ANALYTICS, true);
			break;
		default:
			setParameter(Type.USERTARGET, true);
			break;
		}
	}
	
	public ArtLicense(Type type, boolean licenseRequired) {

		setParameter(type, licenseRequired);
	}
	
	private void setParameter(Type type, boolean licenseRequired) {
		
		this.type = type;
		// For POSTGRESQL this yields the file name "artpg37.xml", the product code "ARTPG" and the
		// version prefix "3".
		licenseFileName = type.identifier + "3" + "7" + ".xml";
		licenseProductCode = type.identifier.toUpperCase();
		licenseProductName = type.productName;
		licenseProductVersion = "3";
		this.licenseRequired = licenseRequired;
		// When no license is required, no path is built, so licenseStatus stays false and
		// validateLicense() returns false.
		if (licenseRequired) {
			
			setDefaultPathToLicenseDirectory();
			licenseStatus = setDefaultPathToLicenseFile();
		}
	}

	public String getDefaultPathToLicenseDirectory() {
		return defaultPathToLicenseDirectory;
	}

	public String getfullPathToCurrentLicenseFile() {
		return fullPathToCurrentLicenseFile;
	}

	/**
	 * Only this overload records the outcome in licenseValid, which getInfo() relies on.
	 */
	public boolean validateLicense() {
		
		licenseValid = validateLicense(fullPathToCurrentLicenseFile);
		return licenseValid;
	}
	
	public boolean validateLicense(String pathToLicenseFile) {

		// Each check below returns false at its first failure after appending one reason to
		// errorMessage. That buffer is never cleared, so repeated calls accumulate text.
		boolean isUnlimited = false;
		SagLic sl = new SagLic();
		String workingValue = null;
		if (!licenseStatus) { // No license came from startup checks
			return false;
		}

		// Check Expiration
		try {

			sl.LICcheckExpiration(pathToLicenseFile, PRODUCT_INFO);
		} catch (SagLicException sle) {

			errorMessage.append("License expired.");
			return false;
		}
		try {

			sl.LICcheckOS(pathToLicenseFile, PRODUCT_INFO);
		} catch (SagLicException sle) {

			errorMessage.append("Incorrect Operational System.");
			return false;
		}

		// Read ProductCode
		String daysToExpire;
		try {

			workingValue = sl.LICreadParameter(pathToLicenseFile, PRODUCT_INFO, PRODUCT_CODE);
			// The code must match exactly the upper-cased identifier, for example "ARTPG" for
			// POSTGRESQL.
			if (!workingValue.equals(licenseProductCode)) {

				errorMessage.append("Licensed ProductCode is not '" + licenseProductCode + "', but '"
						+ workingValue + "'.");
				return false;
			} else {

				licProductCode = workingValue;
			}

			daysToExpire = "";
		} catch (SagLicException sle) {

			errorMessage.
				append(licenseProductName + CHECKER_PREFIX).
				append(Define.newLine).
				append(Define.stackTraceToString(sle));
			return false;
		}

		// Read ProductName, Expiration
		try {

			workingValue = sl.LICreadParameter(pathToLicenseFile, PRODUCT_INFO, PRODUCT_NAME);
			licProductName = workingValue;
			isUnlimited = sl.isExpirationDateUnlimited(pathToLicenseFile, PRODUCT_INFO);
			if (!isUnlimited) {

				_daysToExpire = sl.getDaysUntilExpirationDate(pathToLicenseFile, PRODUCT_INFO);
				// Chooses singular or plural wording: 1 gives " (1 day remaining)" and 12 gives "
				// (12 days remaining)". The text is appended to the formatted expiration date
				// further down.
				if (_daysToExpire == 1) {

					daysToExpire = " (" + _daysToExpire + " day remaining)"; // 1 day
				} else {

					daysToExpire = " (" + _daysToExpire + " days remaining)"; // n days
				}
			}
		} catch (SagLicException sle) {

			errorMessage.
				append(licenseProductName + CHECKER_PREFIX).
				append(Define.newLine).
				append(Define.stackTraceToString(sle));
			return false;
		}

		// Read ProductVersion
		try {

			workingValue = sl.LICreadParameter(pathToLicenseFile, PRODUCT_INFO, PRODUCT_VERSION);
			// This is a prefix test, so a licensed version such as "3.7" passes against the
			// runtime version "3".
			if (!workingValue.startsWith(licenseProductVersion)) {

				errorMessage.
					append(licenseProductName).
					append(CHECKER_PREFIX).
					append("The runtime product version '").
					append(licenseProductVersion).
					append("' does not match the licensed product version '").
					append(workingValue).
					append("'.");
				return false;
			} else {

				licProductVersion = workingValue;
			}

		} catch (SagLicException sle) {

			errorMessage.
				append(licenseProductName + CHECKER_PREFIX).
				append(Define.newLine).	
				append(Define.stackTraceToString(sle));
			return false;
		}

		// Read Serial number
		try {
			// The remaining reads are informational only: a failed read leaves its field unchanged
			// and does not affect the result.
			licSerialNumber = sl.LICreadParameter(pathToLicenseFile, SALES_INFO, SERIAL_NUMBER);
		} catch (SagLicException e) {
			
		}
		
		try {
			licKey = sl.LICreadParameter(pathToLicenseFile, SALES_INFO, LICENSE_KEY);
		} catch (SagLicException e) {
		}
		
		try {
			licCustomerID = sl.LICreadParameter(pathToLicenseFile, SALES_INFO, CUSTOMER_ID);
		} catch (SagLicException e) {
		}
		
		try {
			licCustomerName = sl.LICreadParameter(pathToLicenseFile, SALES_INFO, CUSTOMER_NAME);
		} catch (SagLicException e) {
		}
		
		try {
			licOperatingSystem = sl.LICreadParameter(pathToLicenseFile, PRODUCT_INFO, OPERATING_SYSTEM);
		} catch (SagLicException e) {
		}	
	
		try {
			if (isUnlimited) {
				licExpirationDate = "Unlimited";
			} else {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
				Calendar calendar = sl.getExpirationDate(pathToLicenseFile, PRODUCT_INFO);
				// Produces a yyyy/MM/dd date followed by the remaining-days suffix built above; an
				// unlimited license shows "Unlimited" instead.
				licExpirationDate = simpleDateFormat.format(calendar.getTime()) + daysToExpire;			
			}
		} catch (SagLicException e) {
		}
		
		return true;
	}

	private void setDefaultPathToLicenseDirectory() {

		StringBuffer sb = new StringBuffer(POTENTIAL_SB_SIZE);
		String artRoot;

		// The built directory keeps a trailing separator and a ".." step, for example
		// "/opt/art/bin/../common/conf/"; the ".." is resolved later, when the file path is
		// normalized.
		artRoot = Define.getenvIfDirectory(ART_ROOT);
		sb.
			append(artRoot).
			append(Define.fileSep).
			append("..").append(Define.fileSep).
			append("common").append(Define.fileSep).
			append("conf").append(Define.fileSep);
		defaultPathToLicenseDirectory = sb.toString();
	}

	private boolean setDefaultPathToLicenseFile() {

		StringBuilder sb = null;
		String potentialLicenseFileName= null;
		File potentialLicenseFile = null;

		sb = new StringBuilder();
		sb.
			append(getDefaultPathToLicenseDirectory()).
			append(licenseFileName);
		// Normalizing collapses the "..", so "/opt/art/bin/../common/conf/artpg37.xml" becomes
		// "/opt/art/common/conf/artpg37.xml".
		potentialLicenseFile = new File(sb.toString()).toPath().normalize().toFile();
	    potentialLicenseFileName = potentialLicenseFile.getAbsolutePath();

	    // The existence, type and permission checks run only under this release condition;
	    // otherwise the path is accepted unchecked and the lookup succeeds.
	    if (Define.isArt27OrHigher()) {

	    	if (!potentialLicenseFile.exists()) {

	        	errorMessage.
        			append(potentialLicenseFileName).
        			append(" must lead into a file, but this does not seems to exist.");
	    		
	        	// Only a missing general adapter license sets noGeneralLicense; a missing
	        	// per-target file just fails the lookup.
	        	if (type == Type.TARGETADAPTER) {
	        		
	        		noGeneralLicense = true;
	        	}
	        	return false;
	    	}
	    	if (!potentialLicenseFile.isFile()) {

	        	errorMessage.
	        		append(potentialLicenseFileName).
	        		append(" must lead into a file, but this does not seems to be resolving as a file.");
	        	return false;
	    	}
	    	if (!potentialLicenseFile.canRead()) {

	        	errorMessage.
	        		append(potentialLicenseFileName).
	        		append(" must lead into a readable file. Check permissions.");
	        	return false;
	    	}
		}
	    
	    fullPathToCurrentLicenseFile = potentialLicenseFileName;
		return true;
	}

	public boolean isLicenseRequired() {

		return licenseRequired;
	}

	/**
	 * Returns suitable data regarding License configurations.
	 *
	 * @param serviceOkay - true adds the note about the unlicensed running time when the license is not valid
	 * @return the license details text
	 */
	public StringBuffer getInfo(boolean serviceOkay) {

		StringBuffer sb = new StringBuffer();

		// If no license is required, or the general license file is missing, the returned buffer
		// stays empty.
		if (licenseRequired && !noGeneralLicense) {

			sb.
				append("License Details").
				append(Define.newLine);
			if (licenseValid) {

				sb.
					append(String.format(FORMAT_STRING, "Serial Number", licSerialNumber)).
					append(Define.newLine).
				    append(String.format(FORMAT_STRING, "License Key", licKey)).
					append(Define.newLine).
					append(String.format(FORMAT_STRING, "Customer ID", licCustomerID)).
					append(Define.newLine).
					append(String.format(FORMAT_STRING, "Customer Name", licCustomerName)).
					append(Define.newLine).
					append(String.format(FORMAT_STRING, "Operating System", licOperatingSystem)).
					append(Define.newLine).
					append(String.format(FORMAT_STRING, "Product Name", licProductName)).
					append(Define.newLine).
					append(String.format(FORMAT_STRING, "Product Code", licProductCode)).
					append(Define.newLine).
					append(String.format(FORMAT_STRING, "Product Version", licProductVersion)).
					append(Define.newLine).
					append(String.format(FORMAT_STRING, "Expiration Date", licExpirationDate)).
					append(Define.newLine);
			} else {

				// The details line shows every reason appended so far, by both the file lookup and
				// the validation checks.
				sb.append(" License not valid").
					append(Define.newLine).
					append(String.format(FORMAT_STRING, "Details", errorMessage.toString())).
					append(Define.newLine);

				if (serviceOkay) {
					
					String s = "";
					// The general adapter covers all targets, so its note uses the plural
					// "Targets".
					if (type == Type.TARGETADAPTER) {

						s = "s";
					}
					
					sb.
						append("  Target").append(s).
						append(" will operate 30 minutes with full functionality.").
						append(Define.newLine);
				}
			}
		}

		return sb;
	}

	/**
	 * Changed only through setEvaluationExpired; no other code in this class assigns it.
	 */
	public boolean isEvaluationExpired() {
		return evaluationExpired;
	}

	public void setEvaluationExpired(boolean evaluationExpired) {
		this.evaluationExpired = evaluationExpired;
	}
	
	public String getErrorMessage() {
		
		return errorMessage.toString();
	}
	
	/**
	 * Returns the day count only when fewer than 31 days remain, otherwise -1. For example, 12
	 * gives 12 and 45 gives -1, while an unlimited or unvalidated license gives 0.
	 */
	public int getExpirationInDays() {
		
		if (_daysToExpire < 31 ) {
			return _daysToExpire;
		} 
		else {
			return -1;
		}
	}
		
	public boolean isGeneralLicense() {
		
		return !noGeneralLicense;
	}
	
	public String getProductName() {
		return type.productName;
	}
}
