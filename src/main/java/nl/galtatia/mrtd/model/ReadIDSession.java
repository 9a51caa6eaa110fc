/*
 * Holds everything recorded for one document-reading session as a serializable bean with plain
 * getters and setters. That covers client, device and app details, NFC, OCR and VIZ sub-sessions,
 * chip and document data, a key-value internal state and an exception log. Creation and expiry
 * times are kept both as epoch milliseconds and as Date, and the getters prefer the millisecond
 * value when it is non-zero. saveState captures deep copies of a subset of fields into a
 * ReadIDSessionState memento stamped with this session's sammyJankId, and restoreState accepts
 * only a memento carrying that same id. The string constants are query and parameter identifiers
 * for code that looks sessions up.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ReadIDSession implements Serializable, Cloneable {

	private static final long MAX_SESSION_EXPIRY_TIME = 72000000L;

	/**
	 * Query identifiers; each value is a name string used to select a query, not query text.
	 */
	public static final String QUERY_SESSION_BY_ID = "ReadIDSession_SessionById";
	public static final String QUERY_COUNT = "ReadIDSession_Count";
	public static final String QUERY_COUNT_FOR_ACCOUNT = "ReadIDSession_CountForAccount";
	public static final String QUERY_SESSIONS = "ReadIDSession_Sessions";
	public static final String QUERY_SESSIONS_FOR_ACCOUNT = "ReadIDSession_SessionsForAccount";
	public static final String QUERY_SESSIONS_BY_ID = "ReadIDSession_SessionsById";
	public static final String QUERY_SESSION_IDS = "ReadIDSession_SessionIds";
	public static final String QUERY_SESSION_IDS_FOR_ACCOUNT = "ReadIDSession_SessionIdsForAccount";
	public static final String QUERY_SESSION_EXISTS = "ReadIDSession_SessionExists";
	public static final String QUERY_SESSION_IDS_WHERE_FINISHED = "ReadIDSession_SessionIds_WhereFinished";
	public static final String QUERY_SESSION_IDS_FOR_ACCOUNT_WHERE_FINISHED = "ReadIDSession_SessionIdsForAccount_WhereFinished";

	@Deprecated
	public static final String QUERY_OLD_SESSIONS = "ReadIDSession_OldSessions";
	public static final String QUERY_OLD_SESSIONS_TIMESTAMP = "ReadIDSession_OldSessions_timestamp";

	public static final String QUERY_BULK_DELETE_SESSIONS = "ReadIDSession_BulkDelete";

	@Deprecated
	public static final String QUERY_PARAMETER_DATE = "date";
	/**
	 * Parameter names under which values are bound when the queries above are run.
	 */
	public static final String QUERY_PARAMETER_TIMESTAMP = "timestamp";
	public static final String QUERY_PARAMETER_FINISHED = "finished";

	public static final String QUERY_PARAMETER_ACCOUNT_ID = "accountId";
	public static final String QUERY_PARAMETER_SESSION_ID = "sessionId";
	public static final String QUERY_PARAMETER_SESSION_IDS = "sessionIds";

	private static final long serialVersionUID = 1L;

	/**
	 * Creation and expiry are each kept twice: the getters prefer the millisecond field and fall
	 * back to the Date when the milliseconds are 0.
	 */
	Date creationDate;
	long creationTimeMillis;
	Date expiryDate;
	long expiryTimeMillis;
	String sessionId;
	String clientId;
	String deviceId;
	API api;
	App app;
	Lib lib;
	String instanceId;
	DeviceInfo deviceInfo;
	SessionType sessionType;
	NFCSession nfcSession;
	OCRSession ocrSession;
	Chip chip;
	ConsolidatedIdentityData consolidatedIdentityData;
	DocumentContent documentContent;
	String customerApplicationReference;
	MRZOCR mrzOCR;
	/**
	 * Key-value store read and written by ReadIDSessionInternalStateProxy through package access;
	 * initialised empty, so a fresh session has no entries.
	 */
	Map<String, Serializable> internalState = new HashMap<>();
	/**
	 * Starts as an empty list, but setExceptions can replace it with any list, including null.
	 */
	List<ExceptionLogItem> exceptions = new ArrayList<>();
	String opaqueId;
	/**
	 * Token tying mementos to this session; assigned once, lazily, by saveState, and carried over
	 * as-is by clone.
	 */
	private String sammyJankId;
	private DocumentMetadata documentMetadata;
	VIZSession vizSession;
	VIZImages vizImages;
	VIZ viz;
	private NFC nfc;
	Set<DGsEnum> icaoDgsFilter;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public API getApi() {
		return api;
	}

	public App getApp() {
		return app;
	}

	public Chip getChip() {
		return chip;
	}

	public String getClientId() {
		return clientId;
	}

	public ConsolidatedIdentityData getConsolidatedIdentityData() {
		return consolidatedIdentityData;
	}

	/**
	 * Creation date of the ReadIDSession.
	 * 
	 * @return Creation date
	 */
	public Date getCreationDate() {
		// A non-zero millisecond value wins and yields a fresh Date each call, so callers cannot
		// alter the stored time through it. Otherwise the stored creationDate itself is returned,
		// which may be null. Example: after setCreationDate(new Date(0)) the milliseconds are 0,
		// so this returns the stored Date(0) object.
		if (0L != creationTimeMillis)
			return new Date(creationTimeMillis);
		return creationDate;
	}

	public String getCustomerApplicationReference() {
		return customerApplicationReference;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public DocumentContent getDocumentContent() {
		return documentContent;
	}

	public DocumentMetadata getDocumentMetadata() {
		return documentMetadata;
	}

	public List<ExceptionLogItem> getExceptions() {
		return exceptions;
	}

	/**
	 * Expiry date of the session
	 * 
	 * @return Date object with the expiry date
	 */
	public Date getExpiryDate() {
		// Same rule as getCreationDate: a non-zero expiryTimeMillis gives a new Date, else the
		// stored expiryDate, possibly null, is returned.
		if (0L != expiryTimeMillis)
			return new Date(expiryTimeMillis);
		return expiryDate;
	}

	public Set<DGsEnum> getIcaoDgsFilter() {
		return icaoDgsFilter;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public Lib getLib() {
		return lib;
	}

	public MRZOCR getMrzOCR() {
		return mrzOCR;
	}

	public NFC getNFC() {
		return nfc;
	}

	public NFCSession getNFCSession() {
		// Created on first access, so callers always get a non-null NFCSession. saveState reads
		// the field directly, so it sees null until this getter or setNFCSession has put a value
		// there.
		if (null == nfcSession) {
			nfcSession = new NFCSession();
		}
		return nfcSession;
	}

	public OCRSession getOCRSession() {
		return ocrSession;
	}

	public String getOpaqueId() {
		return opaqueId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public SessionType getSessionType() {
		return sessionType;
	}

	public VIZImages getVIZImages() {
		return vizImages;
	}

	public VIZSession getVIZSession() {
		return vizSession;
	}

	public VIZ getViz() {
		return viz;
	}

	public void restoreState(ReadIDSessionState state) {
		// A memento is accepted only if it carries this session's id. A session that never called
		// saveState has a null id and rejects every memento, and a null state throws
		// NullPointerException here.
		if (null == state.sammyJankId || !state.sammyJankId.equals(sammyJankId)) {
			throw new IllegalArgumentException("Invalid memento");
		}

		// Only these eight fields are restored; api, chip, nfc, viz, internalState, exceptions and
		// the rest keep their current values. Each state getter returns a fresh copy, so one
		// memento can be restored repeatedly without sharing objects with the session.
		sessionId = state.getSessionId();
		nfcSession = state.getNFCSession();
		ocrSession = state.getOCRSession();
		vizSession = state.getVIZSession();
		documentContent = state.getDocumentContent();
		consolidatedIdentityData = state.getConsolidatedIdentityData();
		opaqueId = state.getOpaqueId();
		vizImages = state.getVIZImages();
	}

	public ReadIDSessionState saveState() {
		// The id is made on the first save and then kept, so every memento taken from this session
		// carries the same id.
		if (null == sammyJankId) {
			sammyJankId = UUID.randomUUID().toString();
		}
		// The constructor deep-copies the mutable parts, so later changes to this session do not
		// leak into the memento.
		return new ReadIDSessionState(sammyJankId, sessionId, nfcSession, ocrSession, vizSession,
				documentContent, consolidatedIdentityData, opaqueId, vizImages);
	}

	public void setApi(API api) {
		this.api = api;
	}

	public void setApp(App app) {
		this.app = app;
	}

	public void setChip(Chip chip) {
		this.chip = chip;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setConsolidatedIdentityData(ConsolidatedIdentityData consolidatedIdentityData) {
		this.consolidatedIdentityData = consolidatedIdentityData;
	}

	/**
	 * Set the session creation date. It can only be set once; later calls throw
	 * an {@link IllegalStateException}.
	 * 
	 * @param date null or creation time
	 */
	public void setCreationDate(Date date) {
		// Once either form holds a value the time is fixed. Passing null leaves it unset, so a
		// later call may still set it.
		if (0L != creationTimeMillis || null != creationDate)
			throw new IllegalStateException("Creation time cannot be changed after the fact");

		if (null == date) {
			creationTimeMillis = 0L;
			creationDate = null;
		} else {
			// The time is copied through its millisecond value, so the caller's Date can change
			// afterwards without affecting the session.
			creationTimeMillis = date.getTime();
			creationDate = new Date(creationTimeMillis);
		}
	}

	public void setCustomerApplicationReference(String customerApplicationReference) {
		this.customerApplicationReference = customerApplicationReference;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setDocumentContent(DocumentContent documentContent) {
		this.documentContent = documentContent;
	}

	public void setDocumentMetadata(DocumentMetadata documentMetadata) {
		this.documentMetadata = documentMetadata;
	}

	public void setExceptions(List<ExceptionLogItem> exceptions) {
		this.exceptions = exceptions;
	}

	/**
	 * Set the session expiry date.
	 * 
	 * @param date null or expiry time
	 */
	public void setExpiryDate(Date date) {
		// Unlike creation, expiry may be set again at any time, including back to null.
		if (null == date) {
			expiryTimeMillis = 0L;
			expiryDate = null;
		} else {
			expiryTimeMillis = date.getTime();
			expiryDate = new Date(expiryTimeMillis);
		}
	}

	public void setIcaoDgsFilter(Set<DGsEnum> icaoDgsFilter) {
		this.icaoDgsFilter = icaoDgsFilter;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public void setLib(Lib lib) {
		this.lib = lib;
	}

	public void setMrzOCR(MRZOCR mrzOCR) {
		this.mrzOCR = mrzOCR;
	}

	public void setNFC(NFC nfc) {
		this.nfc = nfc;
	}

	public void setNFCSession(NFCSession nfcSession) {
		this.nfcSession = nfcSession;
	}

	public void setOCRSession(OCRSession ocrSession) {
		this.ocrSession = ocrSession;
	}

	public void setOpaqueId(String opaqueId) {
		// Null clears the id and up to 255 characters is accepted; 256 or more throws and leaves
		// the old value in place.
		if (null != opaqueId && opaqueId.length() > 255) {
			throw new IllegalArgumentException("OpaqueId cannot be longer that 255 characters");
		}
		this.opaqueId = opaqueId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setSessionType(SessionType sessionType) {
		this.sessionType = sessionType;
	}

	public void setVIZImages(VIZImages vizImages) {
		this.vizImages = vizImages;
	}

	public void setVIZSession(VIZSession vizSession) {
		this.vizSession = vizSession;
	}

	public void setViz(VIZ viz) {
		this.viz = viz;
	}

	/**
	 * Memento of the restorable part of a session. Being a non-static inner class, each instance
	 * also keeps a reference to the ReadIDSession that created it.
	 */
	public class ReadIDSessionState implements Serializable {

		private static final long serialVersionUID = -7440686633057394826L;

		private String sammyJankId;
		private String sessionId;
		private NFCSession nfcSession;
		private OCRSession ocrSession;
		private VIZSession vizSession;
		private DocumentContent documentContent;
		private String opaqueId;
		private ConsolidatedIdentityData consolidatedIdentityData;
		private VIZImages vizImages;

		public ConsolidatedIdentityData getConsolidatedIdentityData() {
			// Each getter hands out a copy, so whoever holds the memento cannot change its stored
			// content.
			return consolidatedIdentityData == null ? null : consolidatedIdentityData.copy();
		}

		public DocumentContent getDocumentContent() {
			return documentContent == null ? null : documentContent.copy();
		}

		public NFCSession getNFCSession() {
			return nfcSession == null ? null : nfcSession.copy();
		}

		public OCRSession getOCRSession() {
			return ocrSession == null ? null : ocrSession.copy();
		}

		public String getOpaqueId() {
			return opaqueId;
		}

		public String getSessionId() {
			return sessionId;
		}

		public VIZImages getVIZImages() {
			return vizImages == null ? null : vizImages.copy();
		}

		public VIZSession getVIZSession() {
			return vizSession == null ? null : vizSession.copy();
		}

		/**
		 * Private, so mementos are built only through saveState. Every nested object is copied on
		 * the way in, while strings are stored as given.
		 */
		private ReadIDSessionState(String sammyJankId, String sessionId, NFCSession nfcSession, OCRSession ocrSession,
				VIZSession vizSession, DocumentContent documentContent,
				ConsolidatedIdentityData consolidatedIdentityData, String opaqueId, VIZImages vizImages) {
			this.sammyJankId = sammyJankId;
			this.sessionId = sessionId;
			this.nfcSession = nfcSession == null ? null : nfcSession.copy();
			this.ocrSession = ocrSession == null ? null : ocrSession.copy();
			this.vizSession = vizSession == null ? null : vizSession.copy();
			this.documentContent = documentContent == null ? null : documentContent.copy();
			this.consolidatedIdentityData = consolidatedIdentityData == null ? null : consolidatedIdentityData.copy();
			this.opaqueId = opaqueId;
			this.vizImages = vizImages != null ? vizImages.copy() : null;
		}
	};

}
