package nl.galtatia.mrtd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;

import nl.galtatia.euedl.lds.DG11File;
import nl.galtatia.euedl.lds.DG12File;
import nl.galtatia.euedl.lds.DG1File;
import nl.galtatia.euedl.lds.DG5File;
import nl.galtatia.euedl.lds.DrivingLicenseFile;
import nl.galtatia.euedl.service.DrivingLicenseService;
import nl.galtatia.mrtd.model.DocumentType;

import org.jmrtd.AbstractMRTDCardService;
import org.jmrtd.PassportService;
import org.jmrtd.lds.CVCAFile;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.CardSecurityFile;
import org.jmrtd.lds.LDSFileUtil;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG3File;
import org.jmrtd.lds.icao.DG4File;
import org.jmrtd.lds.icao.DG7File;

/**
 * Utility functions for reading travel documents and driving licences through a card service.
 */
public final class CardServiceUtil {
	private static final Logger logger = Logger.getLogger("nl.galtatia.mrtd");

	private static final Collection<Integer> protectedDataGroups;
	private static final Collection<Integer> unprotectedDataGroups;
	private static final Collection<Integer> edlProtectedDataGroups;
	private static final Collection<Integer> edlUnprotectedDataGroups;
	private static final Collection<Integer> progressReportingDataGroups;
	private static final Collection<Integer> edlProgressReportingDataGroups;

	static {
		// Only DG3 and DG4 count as protected for ICAO documents; every other listed number falls
		// in the unprotected set, so the two sets never overlap.
		protectedDataGroups = Collections.unmodifiableList(Arrays.asList(3, 4));

		unprotectedDataGroups = Collections.unmodifiableList(Arrays.asList(1, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16));

		// No data group counts as protected for driving licences, so getProtectedDataGroupNumbers
		// always returns an empty list for EU_EDL.
		edlProtectedDataGroups = Collections.emptyList();

		edlUnprotectedDataGroups = Collections.unmodifiableList(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16));

		// Only these data groups report progress while reading; shouldReportProgress returns false
		// for any other number.
		progressReportingDataGroups = Collections.unmodifiableList(Arrays.asList(2, 3, 4));

		// For driving licences only DG6 reports progress, and interpretEDLDataGroup also parses
		// DG6 with the ICAO DG2File class.
		edlProgressReportingDataGroups = Collections.unmodifiableList(Arrays.asList(6));
	}

	private CardServiceUtil() {
	}

	static byte[] readCOMBytes(DocumentType type, AbstractMRTDCardService service) throws CardServiceException, IOException {
		switch (type) {
			case ICAO_MRTD:
				return getBytes(service, PassportService.EF_COM);
			case EU_EDL:
				return getBytes(service, (short) 30);
			default:
				throw new IllegalArgumentException("Unsupported document type " + type);
		}
	}

	static byte[] readSODBytes(DocumentType type, AbstractMRTDCardService service) throws IOException, CardServiceException {
		switch (type) {
			case ICAO_MRTD:
				return getBytes(service, PassportService.EF_SOD);
			case EU_EDL:
				return getBytes(service, (short) 29);
			default:
				throw new IllegalArgumentException("Unsupported document type " + type);
		}
	}

	/**
	 * Gets the contents of an earlier opened file.
	 *
	 * @param service the service used to read the file
	 * @param fid     FID of the file to read
	 * @return the bytes
	 * @throws IOException          on read failure
	 * @throws CardServiceException on error communication with the card service
	 */
	public static byte[] getBytes(AbstractMRTDCardService service, short fid) throws IOException, CardServiceException {
		CardFileInputStream in = null;
		DataInputStream dataIn = null;

		try {
			in = service.getInputStream(fid, 223);

			// The array is sized from the file length reported by the card, and readFully then
			// fills it completely or throws EOFException if the stream ends early.
			byte[] bytes = new byte[in.getLength()];
			dataIn = new DataInputStream(in);
			dataIn.readFully(bytes);

			return bytes;
		} finally {
			// Both streams are closed; closing the DataInputStream already closes the wrapped
			// stream, so the second close acts on a stream that is already closed.
			if (dataIn != null) {
				dataIn.close();
			}
			if (in != null) {
				in.close();
			}
		}
	}

	public static InterpretedBytes<Object> getCOMFile(DocumentType type, AbstractMRTDCardService service) throws IOException, CardServiceException {
		return parseCOMFile(type, readCOMBytes(type, service));
	}

	/**
	 * Reads EF.CVCA.
	 *
	 * @param service           the service used to read the file
	 * @param securityInfoBytes the security infos used to look up the FID of EF.CVCA
	 * @return the decoded file, or {@code null} if it could not be read
	 */
	public static InterpretedBytes<CVCAFile> getCVCAFile(AbstractMRTDCardService service,
	                                                     Collection<SecurityInfo> securityInfoBytes) {
		// Any failure in looking up the FID or reading the file gives null, while a parse failure
		// below still gives back the raw bytes with a null interpretation.
		byte[] bytes;
		try {
			short cvcaFID = SecurityInfoUtil.getCVCAFID(securityInfoBytes);
			bytes = getBytes(service, cvcaFID);
		} catch (IOException ioe) {
			logger.log(Level.WARNING, "Could not read EF.CVCA", ioe);
			return null;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Could not read EF.CVCA", e);
			return null;
		}

		CVCAFile people = null;
		try {
			people = new CVCAFile(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Could not parse CVCA file", e);
		}
		return new InterpretedBytes<>(bytes, people);
	}

	public static InterpretedBytes<CardAccessFile> getCardAccessFile(AbstractMRTDCardService service, ReaderStatus status) throws IOException, CardServiceException {
		// An interrupted read gives null rather than an empty result, so callers must check for
		// null.
		if (status.shouldStopReading()) {
			logger.info("Not reading EF.CardAccess, interrupted.");
			return null;
		}
		byte[] bytes = getBytes(service, PassportService.EF_CARD_ACCESS);

		// A parse failure is only logged, so the caller receives the bytes with a null parsed file
		// and must check for that.
		CardAccessFile caf = null;
		try {
			caf = new CardAccessFile(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Could not parse CardAccess file", e);
		}
		InterpretedBytes<CardAccessFile> ib = new InterpretedBytes<CardAccessFile>(bytes, caf);
		return ib;
	}

	/**
	 * Gets the Card Security File
	 *
	 * @param service the service used for access
	 * @param status  reading status, used to terminate the read
	 * @return the bytes of the Card Security File, or {@code null} if reading was interrupted
	 * @throws IOException          if an IO error occurs
	 * @throws CardServiceException if a card service error occurs
	 */
	public static InterpretedBytes<CardSecurityFile> getCardSecurityFile(AbstractMRTDCardService service, ReaderStatus status) throws IOException, CardServiceException {
		logger.info("Inspecting card security file");
		if (status.shouldStopReading()) {
			logger.info("Not reading EF.CardSecurity, interrupted.");
			return null;
		}
		byte[] bytes = getBytes(service, PassportService.EF_CARD_SECURITY);

		CardSecurityFile people = null;
		try {
			people = new CardSecurityFile(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Could not parse CardSecurity file", e);
		}
		return new InterpretedBytes<>(bytes, people);
	}

	/**
	 * Extracts the list of data groups present on the card from the COM file.
	 *
	 * @param type DocumentType to parse
	 * @param com  the parsed COM file
	 * @return a list of data groups as identified by the COM file
	 */
	public static List<Integer> getDGList(DocumentType type, Object com) {
		// A null COM file, for example one that failed to parse, gives an empty list instead of an
		// error.
		if (com == null) {
			return Collections.emptyList();
		}

		switch (type) {
			case ICAO_MRTD:
				int[] tagList = ((COMFile) com).getTagList();
				// The list is copied before sorting because toDataGroupList may return an
				// immutable empty list.
				List<Integer> dgList = new ArrayList<Integer>(toDataGroupList(tagList));
				Collections.sort(dgList);
				return dgList;
			case EU_EDL:
				// The licence list comes straight from the COM file, unsorted and not copied,
				// unlike the ICAO branch.
				return ((nl.galtatia.euedl.lds.COMFile) com).getDGNumbers();
			default:
				throw new IllegalArgumentException("Unsupported document type " + type);
		}
	}

	/**
	 * Loops through the streams of the datagroups and converts them to a map
	 * of individual datagroup sizes.
	 *
	 * @param fileInputStreamMap data group streams by data group number. A {@code null} stream indicates this DG was not found on the chip
	 * @return the datagroup sizes by data group number
	 */
	public static Map<Integer, Integer> getDataGroupLengths(Map<Integer, CardFileInputStream> fileInputStreamMap) {
		Map<Integer, Integer> lengths = new TreeMap<Integer, Integer>();
		for (Map.Entry<Integer, CardFileInputStream> fileInputStreamEntry : fileInputStreamMap.entrySet()) {
			int dgNumber = fileInputStreamEntry.getKey();
			CardFileInputStream dgStream = fileInputStreamEntry.getValue();
			// A null stream marks a data group that is absent from the chip and is recorded with
			// length 0, so it stays in the key set.
			lengths.put(dgNumber, dgStream == null ? 0 : dgStream.getLength());
		}
		return lengths;
	}

	/**
	 * Returns an input stream for reading from an earlier opened file.
	 *
	 * @param service        the service used for reading the file
	 * @param fid            FID of the file to read
	 * @param maxBlockLength the max block length for reading from this file
	 * @param status         reading status, used to terminate the read
	 * @return the input stream
	 * @throws CardServiceException on error communication with the card service
	 */
	public static CardFileInputStream getInputStream(AbstractMRTDCardService service, short fid, int maxBlockLength, ReaderStatus status) throws CardServiceException {
		// Gives null instead of a stream when reading has been stopped.
		if (status.shouldStopReading()) {
			return null;
		}
		return service.getInputStream(fid, maxBlockLength);
	}

	/**
	 * Calculates the length of the LDS file.
	 *
	 * @param dgLengths length of the separate datagroups, where the keyset indicates the datagroups present
	 * @return the complete LDS length
	 */
	public static int getLDSLength(Map<Integer, Integer> dgLengths) {
		int ldsLength = 0;
		for (Map.Entry<Integer, Integer> dgLengthEntry : dgLengths.entrySet()) {
			Integer dgLength = dgLengthEntry.getValue();
			// Null lengths count as 0. The sum is a plain int and is not checked for overflow.
			ldsLength += dgLength == null ? 0 : dgLength;
		}
		return ldsLength;
	}

	/**
	 * Returns only allowed DG numbers.
	 *
	 * @param type        DocumentType to look up DG names
	 * @param dgList      list of desired DG numbers to read, cannot be {@code null}
	 * @param securityDGs DGs mentioned in EF.CardSecurity or EF.CardAccess
	 * @return list of desired DG numbers to read
	 */
	public static List<Integer> getOnlyAllowedDGs(DocumentType type, List<Integer> dgList, List<Short> securityDGs) {
		// A null securityDGs list disables filtering, and the caller's own list is returned rather
		// than a copy.
		if (securityDGs == null) {
			return dgList;
		}
		List<Integer> dgListWithoutSecurityDGs = new ArrayList<Integer>(dgList.size());
		for (int dgNumber : dgList) {
			short dgFID = lookupFIDByDataGroupNumber(type, dgNumber);
			// Matching is by FID, not by DG number: each DG number is mapped to its FID, which is
			// a short, so that contains() compares Short with Short.
			if (securityDGs.contains(dgFID)) {
				dgListWithoutSecurityDGs.add(dgNumber);
			}
		}
		return dgListWithoutSecurityDGs;
	}

	/**
	 * Returns the document type specific list of protected data groups.
	 *
	 * @param type   DocumentType to look up data group numbers
	 * @param dgList the data groups encountered on the card
	 * @return the list of protected data groups
	 */
	public static List<Integer> getProtectedDataGroupNumbers(DocumentType type, List<Integer> dgList) {
		switch (type) {
			case ICAO_MRTD:
				return intersectDataGroups(protectedDataGroups, dgList);
			case EU_EDL:
				return intersectDataGroups(edlProtectedDataGroups, dgList);
			default:
				throw new IllegalArgumentException("Unsupported document type " + type);
		}
	}

	/**
	 * Creates a SODFile object.
	 *
	 * @param type    DocumentType to parse the SOD file with
	 * @param service the service to read the file from
	 * @return the SODFile object
	 * @throws IOException          i/o error reading file or handling encoding
	 * @throws CardServiceException on error communication with card service
	 */
	public static InterpretedBytes<SODFile> getSODFile(DocumentType type, AbstractMRTDCardService service) throws IOException, CardServiceException {
		return parseSODFile(type, readSODBytes(type, service));
	}

	/**
	 * Creates a new service for the document type in the configuration.
	 *
	 * @param baseCardService The card service to use for communication with the document.
	 * @param config          the reader configuration
	 * @return the new service
	 */
	public static AbstractMRTDCardService getService(CardService baseCardService, ReaderConfig config) {
		if (baseCardService == null) {
			throw new IllegalArgumentException("Cannot read from null");
		}
		if (config == null) {
			throw new IllegalArgumentException("Cannot use null configuration");
		}
		DocumentType type = config.getDocumentType();

		AbstractMRTDCardService service = null;
		try {
			switch (type) {
				case ICAO_MRTD:
					service = new PassportService(baseCardService,
							config.getMaxTranceiveSize(), config.getMaxBufferBlockSize(), config.isSFIEnabled(), config.shouldCheckMAC()
					);
					break;
				case EU_EDL:
					service = new DrivingLicenseService(baseCardService,
							config.getMaxTranceiveSize(), config.getMaxBufferBlockSize(), config.isSFIEnabled(), config.shouldCheckMAC()
					);
					break;
				default:
					throw new IllegalArgumentException("Unsupported document type " + type);
			}
		} catch (CardServiceException e) {
			logger.log(Level.WARNING, "Cannot create service", e);
			throw new IllegalArgumentException("Cannot create service");
		}
		return service;
	}

	public static List<Integer> getUnprotectedDataGroupNumbers(DocumentType type, List<Integer> dgList) {
		switch (type) {
			case ICAO_MRTD:
				return intersectDataGroups(unprotectedDataGroups, dgList);
			case EU_EDL:
				return intersectDataGroups(edlUnprotectedDataGroups, dgList);
			default:
				throw new IllegalArgumentException("Unsupported document type " + type);
		}
	}

	public static Object interpretDataGroup(DocumentType type, int dgNumber, byte[] bytes) throws IOException {
		switch (type) {
			case ICAO_MRTD:
				return interpretICAODataGroup(dgNumber, bytes);
			case EU_EDL:
				return interpretEDLDataGroup(dgNumber, bytes);
			default:
				throw new IllegalArgumentException("Unsupported document type " + type);
		}
	}

	/**
	 * Unlike interpretICAODataGroup, this has no null check, so null bytes fail when the stream is
	 * built instead of giving null back.
	 */
	public static Object interpretEDLDataGroup(int dgNumber, byte[] bytes) throws IOException {
		InputStream in = new ByteArrayInputStream(bytes);
		Object interpreted;
		switch (dgNumber) {
			case 1:
				interpreted = new DG1File(in);
				break;
			case 5:
				interpreted = new DG5File(in);
				break;
			// Licence DG6 is parsed with the ICAO DG2File class, not with a licence-specific one.
			case 6:
				interpreted = new DG2File(in);
				break;
			case 11:
				interpreted = new DG11File(in);
				break;
			case 12:
				interpreted = new DG12File(in);
				break;
			// Licence DG13 is parsed with the ICAO DG15File class, in the same way that licence
			// DG14 uses DG14File.
			case 13:
				interpreted = new DG15File(in);
				break;
			case 14:
				interpreted = new DG14File(in);
				break;
			// Data groups with no parser come back as the raw byte array, so callers must check
			// the runtime type of the result.
			default:
				interpreted = bytes;
				break;
		}

		return interpreted;
	}

	public static Object interpretICAODataGroup(int dgNumber, byte[] bytes) throws IOException {
		// Null input gives a null result, not an exception.
		if (bytes == null) {
			return null;
		}
		InputStream in = new ByteArrayInputStream(bytes);
		Object interpreted;

		switch (dgNumber) {
			case 1:
				interpreted = new org.jmrtd.lds.icao.DG1File(in);
				break;
			case 2:
				interpreted = new DG2File(in);
				break;
			case 3:
				interpreted = new DG3File(in);
				break;
			case 4:
				interpreted = new DG4File(in);
				break;
			case 7:
				interpreted = new DG7File(in);
				break;
			case 11:
				interpreted = new org.jmrtd.lds.icao.DG11File(in);
				break;
			case 12:
				interpreted = new org.jmrtd.lds.icao.DG12File(in);
				break;
			case 14:
				interpreted = new DG14File(in);
				break;
			case 15:
				interpreted = new DG15File(in);
				break;
			// Data groups with no parser come back as the raw byte array, so callers must check
			// the runtime type of the result.
			default:
				interpreted = bytes;
				break;
		}

		return interpreted;
	}

	public static short lookupFIDByDataGroupNumber(DocumentType type, int dgNumber) {
		switch (type) {
			case ICAO_MRTD:
				return LDSFileUtil.lookupFIDByDataGroupNumber(dgNumber);
			case EU_EDL:
				return DrivingLicenseFile.lookupFIDByDataGroupNumber(dgNumber);
			default:
				throw new IllegalArgumentException("Unsupported document type " + type);
		}
	}

	public static byte[] readBytes(InputStream inputStream, ReaderStatus status) throws IOException {
		// Reads in blocks of 0x4000 bytes, which is 16384.
		return readBytes(inputStream, 0x4000, status);
	}

	public static boolean shouldReportProgress(DocumentType type, int dgNumber) {
		switch (type) {
			case ICAO_MRTD:
				return progressReportingDataGroups.contains(dgNumber);
			case EU_EDL:
				return edlProgressReportingDataGroups.contains(dgNumber);
			default:
				return false;
		}
	}

	public static List<Integer> toDataGroupList(int[] tagList) {
		if (tagList == null) {
			return Collections.emptyList();
		}
		List<Integer> dataGroups = new ArrayList<Integer>(tagList.length);
		for (int tag : tagList) {
			try {
				dataGroups.add(LDSFileUtil.lookupDataGroupNumberByTag(tag));
			} catch (NumberFormatException e) {
				logger.log(Level.WARNING, "Could not find DG number for tag: " + Integer.toHexString(tag), e);
			}
		}
		return dataGroups;
	}

	public static byte[] readBytes(InputStream inputStream, int bytesPerRead, ReaderStatus status) throws IOException {
		try (ByteArrayOutputStream statusAwareOutput = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[bytesPerRead];
			while (true) {
				// Each read may fill only part of the buffer, so only bytesRead bytes are written
				// out.
				int bytesRead = inputStream.read(buffer, 0, bytesPerRead);
				if (bytesRead == -1) {
					break;
				} else if (status.shouldStopReading()) {
					break;
				}
				statusAwareOutput.write(buffer, 0, bytesRead);
			}
			statusAwareOutput.flush();
			return statusAwareOutput.toByteArray();
		}
	}

	static InterpretedBytes<Object> parseCOMFile(DocumentType type, byte[] bytes) {
		Object com = null;
		switch (type) {
			case ICAO_MRTD:
				try {
					com = new COMFile(new ByteArrayInputStream(bytes));
				} catch (Exception e) {
					logger.log(Level.WARNING, "Could not parse COM file", e);
				}
				break;
			case EU_EDL:
				try {
					com = new nl.galtatia.euedl.lds.COMFile(new ByteArrayInputStream(bytes));
				} catch (Exception e) {
					logger.log(Level.WARNING, "Could not parse COM file", e);
				}
				break;
			default:
				throw new IllegalArgumentException("Unsupported document type " + type);
		}

		return new InterpretedBytes<>(bytes, com);
	}

	static InterpretedBytes<SODFile> parseSODFile(DocumentType type, byte[] bytes) {
		switch (type) {
			case ICAO_MRTD:
			// Both document types share the same SOD format and parser, and a parse failure gives
			// back the bytes with a null file.
			case EU_EDL:
				SODFile file = null;
				try {
					file = new SODFile(new ByteArrayInputStream(bytes));
				} catch (Exception e) {
					logger.log(Level.WARNING, "Could not parse SOd file", e);
				}

				return new InterpretedBytes<>(bytes, file);
			default:
				throw new IllegalArgumentException("Unsupported document type " + type);
		}
	}

	/**
	 * Extracts the list of data groups present on the card, according to the SOd file
	 *
	 * @param sod the SOd file, may be {@code null}
	 * @return a sorted list of data groups as present on the SOD
	 */
	public static List<Integer> getDGList(SODFile sod) {
		List<Integer> dgList = new ArrayList<Integer>();
		if (sod == null) {
			return dgList;
		}
		Map<Integer, byte[]> dataGroupHashes = sod.getDataGroupHashes();
		// The new list replaces the empty one made above. Sorting puts the keys in ascending order
		// whatever order the hash map gives them in.
		dgList = new ArrayList<Integer>();
		dgList.addAll(dataGroupHashes.keySet());
		Collections.sort(dgList);
		return dgList;
	}

	private static List<Integer> intersectDataGroups(Collection<Integer> protectedDataGroups, List<Integer> dgList) {
		// The result keeps the order of the reference collection, not of dgList. A null dgList
		// leaves the whole reference list in place; for example, with a reference of [3, 4] and a
		// dgList of [1, 4], the result is [4].
		List<Integer> dgs = new ArrayList<Integer>(protectedDataGroups);
		if (dgList != null) {
			dgs.retainAll(dgList);
		}
		return dgs;
	}
}
