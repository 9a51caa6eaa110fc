/*
 * Runs the checks of a wrapped MRTDVerifier on executor threads so that active authentication,
 * EAC-CA, signature checks and hash checks can overlap. verify parses DG14 for security infos and
 * has a FeatureDetector record which features the document carries. It then starts a FutureTask
 * for each enabled check; AA and EAC-CA also need their feature to be detected. Each task calls
 * back into this class's verify* methods, which forward to the delegate, and all tasks write into
 * one VerificationStatusBuilder. The four future fields are the shared state that cancel and
 * waitForVerificationResult read.
 */
package nl.galtatia.mrtd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.cert.TrustedCertStore;
import nl.galtatia.mrtd.model.AAConfig;
import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.CAResult;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.lds.CardSecurityFile;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.protocol.PACECAMResult;

public class ConcurrentVerifier implements MRTDVerifier {

	private static final Logger LOG = Logger.getLogger("nl.galtatia");

	/**
	 * Shared by every instance built without an executor. The cached pool makes threads on demand,
	 * so the tasks of one verify call, at most four, can all run at once.
	 */
	private static final Executor DEFAULT_EXECUTOR = Executors
			.newCachedThreadPool();
	private final MRTDVerifier delegate;
	private final Executor executor;

	/**
	 * Each field holds the latest task of its kind and is replaced by the next async call, so
	 * cancel and waiting reach only that task. A finished task stays referenced, and its get
	 * returns at once.
	 */
	private FutureTask<Boolean> aaFuture;
	private FutureTask<Boolean> eacCaFuture;
	private FutureTask<Void> signatureFuture;
	private FutureTask<Void> hashFuture;

	private final FeatureDetector featureDetector;

	public ConcurrentVerifier(MRTDVerifier delegate) {
		this(delegate, null);
	}

	private ConcurrentVerifier(final MRTDVerifier delegate,
			final Executor executor) {
		this.delegate = delegate;
		if (executor == null) {
			this.executor = DEFAULT_EXECUTOR;
		} else {
			this.executor = executor;
		}
		this.featureDetector = new FeatureDetector();
	}

	/**
	 * Keeps the entries of dataGroups whose numbers appear in dataGroupNumbers, skipping numbers
	 * with no bytes, in a map sorted by number. For example, groups {1, 2, 14} filtered by [1, 2,
	 * 3] give {1, 2}. The byte arrays go into the new map as they are, without being copied.
	 */
	private static Map<Integer, byte[]> filterDataGroups(
			Map<Integer, byte[]> dataGroups,
			Collection<Integer> dataGroupNumbers) {
		Map<Integer, byte[]> filteredDataGroups = new TreeMap<Integer, byte[]>();
		for (int dataGroupNumber : dataGroupNumbers) {
			byte[] dataGroupBytes = dataGroups.get(dataGroupNumber);
			if (dataGroupBytes == null) {
				continue;
			}
			filteredDataGroups.put(dataGroupNumber, dataGroupBytes);
		}
		return filteredDataGroups;
	}

	public Future<Boolean> asyncVerifyAA(DocumentType documentType,
			ActiveAuthenticationResult aa, VerificationStatusBuilder status) {
		aaFuture = new FutureTask<Boolean>(new AAVerificationTask(documentType,
				aa, status));
		executor.execute(aaFuture);
		return aaFuture;
	}

	public Future<Boolean> asyncVerifyEACCA(DocumentType documentType,
			CAResult result, byte[] ef14, VerificationStatusBuilder status) {
		eacCaFuture = new FutureTask<Boolean>(new EACCATask(documentType,
				result, ef14, status));
		executor.execute(eacCaFuture);
		return eacCaFuture;
	}

	/**
	 * Starts two independent tasks: one runs verifyDS then verifyCS on the SOD, and the other runs
	 * verifyHT on the data groups whose numbers are in tags. Only the signature future is
	 * returned; the hash task is reached only through cancel or waitForVerificationResult.
	 */
	public FutureTask<Void> asyncVerifyHTDSCS(SODFile sod,
			Map<Integer, byte[]> dataGroups, Collection<Integer> tags,
			VerificationStatusBuilder status) {
		signatureFuture = new FutureTask<Void>(new SignatureVerificationTask(
				sod, status));
		executor.execute(signatureFuture);

		hashFuture = new FutureTask<Void>(new HashVerificationTask(sod,
				dataGroups, tags, status));
		executor.execute(hashFuture);

		return signatureFuture;
	}

	/**
	 * Interrupts and cancels each started task that has not finished; tasks never started are
	 * skipped. A thread waiting in waitForVerificationResult then gets a CancellationException,
	 * which is logged and passed over.
	 */
	@Override
	public void cancel() {
		if (aaFuture != null && !aaFuture.isDone() && !aaFuture.isCancelled()) {
			aaFuture.cancel(true);
		}
		if (eacCaFuture != null && !eacCaFuture.isDone()
				&& !eacCaFuture.isCancelled()) {
			eacCaFuture.cancel(true);
		}
		if (signatureFuture != null && !signatureFuture.isDone()
				&& !signatureFuture.isCancelled()) {
			signatureFuture.cancel(true);
		}
		if (hashFuture != null && !hashFuture.isDone()
				&& !hashFuture.isCancelled()) {
			hashFuture.cancel(true);
		}
	}

	@Override
	public Collection<TrustedCertStore> getTrustedCertStores() {
		return delegate.getTrustedCertStores();
	}

	@Override
	public VerificationStatus verify(DocumentType documentType,
			VerifierConfig config, Object source,
			Map<Integer, byte[]> dataGroups, SODFile sod,
			ActiveAuthenticationResult aa, CAResult result) {
		VerificationStatusBuilder status = new VerificationStatusBuilder();

		// Detect features
		List<SecurityInfo> securityInfo = new ArrayList<SecurityInfo>();
		// Without DG14, or when it fails to parse, the security info list stays empty and
		// detection goes on without it.
		byte[] ef14 = dataGroups.get(14);
		if (ef14 != null) {
			try {
				DG14File dg14 = new DG14File(new ByteArrayInputStream(ef14));
				securityInfo.addAll(dg14.getSecurityInfos());
			} catch (IOException ioe) {
				LOG.log(Level.WARNING, "Could not create data group 14", ioe);
			}
		}
		// Only the key set is used: the numbers of the data groups the SOD has hashes for. With no
		// SOD it is empty, so the hash task is given no data groups.
		Map<Integer, byte[]> filteredDataGroups = new TreeMap<Integer, byte[]>();
		if (sod != null) {
			filteredDataGroups.putAll(sod.getDataGroupHashes());
		}
		// Records into status which features the document carries. The isAAPresent and
		// isEACCAPresent tests below read what this step writes, so it must run first.
		featureDetector.detectVerificationFeatures(documentType,
				filteredDataGroups.keySet(), dataGroups.keySet(),
				securityInfo, status);

		// Perform AA
		if (config.isAAEnabled() && status.isAAPresent()) {
			// The AA result is rebuilt with a configuration derived from the document type, data
			// groups and security infos, keeping the card's challenge and response. A null aa
			// stays null and is still passed on.
			AAConfig aaConfig = featureDetector.determineAAConfig(documentType,
					dataGroups, securityInfo);
			ActiveAuthenticationResult filteredActiveAuthenticationResult = null;
			if (aa != null) {
				filteredActiveAuthenticationResult = new ActiveAuthenticationResult(
						aaConfig, aa.getChallenge(), aa.getResponse());
			}
			asyncVerifyAA(documentType, filteredActiveAuthenticationResult,
					status);
		}

		// Perform CA
		if (config.isEACCAEnabled() && status.isEACCAPresent()) {
			asyncVerifyEACCA(documentType, result, dataGroups.get(14), status);
		}

		// Verify DSCS
		if (config.isDSCSVerificationEnabled()) {
			// Hashes are checked only for data groups the SOD lists, even if more were read.
			asyncVerifyHTDSCS(sod, dataGroups,
					filteredDataGroups.keySet(), status);
		}

		// Blocks until every started task has ended, so the status is built only after the tasks
		// have written to it.
		waitForVerificationResult();
		return status.build();
	}

	/**
	 * The verify* methods forward to the delegate; the background tasks call them, so the
	 * delegate's work runs on executor threads.
	 */
	@Override
	public boolean verifyAA(DocumentType documentType,
			ActiveAuthenticationResult aa, VerificationStatusBuilder status) {
		return delegate.verifyAA(documentType, aa, status);
	}

	@Override
	public void verifyCS(SODFile sod, VerificationStatusBuilder status) {
		delegate.verifyCS(sod, status);
	}

	@Override
	public void verifyDS(SODFile sod, VerificationStatusBuilder status) {
		delegate.verifyDS(sod, status);
	}

	@Override
	public boolean verifyEACCA(DocumentType documentType, CAResult result,
			byte[] ef14, VerificationStatusBuilder status) {
		return delegate.verifyEACCA(documentType, result, ef14, status);
	}

	@Override
	public void verifyHT(Map<Integer, byte[]> dataGroups, SODFile sod,
			VerificationStatusBuilder status) {
		delegate.verifyHT(dataGroups, sod, status);
	}

	@Override
	public boolean verifyPACECAM(CardSecurityFile cardSecurityFile,
			PACECAMResult pacecam, VerificationStatusBuilder status) {
		return delegate.verifyPACECAM(cardSecurityFile, pacecam, status);
	}

	/**
	 * Waits on the AA, EAC-CA, signature and hash tasks in that order. Each wait is handled on its
	 * own, so a failing task does not stop the rest from being awaited. Task failures arrive as
	 * ExecutionException or CancellationException and are logged, not rethrown. On interruption
	 * the interrupt flag is restored.
	 */
	public void waitForVerificationResult() {
		if (aaFuture != null) {
			try {
				aaFuture.get();
			} catch (InterruptedException ie) {
				LOG.log(Level.WARNING, "AA verification interrupted", ie);
				Thread.currentThread().interrupt();
			} catch (Exception ee) {
				LOG.log(Level.WARNING,
						"Exception during AA verification task", ee);
			}
		}
		if (eacCaFuture != null) {
			try {
				eacCaFuture.get();
			} catch (InterruptedException ie) {
				LOG.log(Level.WARNING, "EAC-CA verification interrupted", ie);
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				LOG.log(Level.WARNING,
						"Exception during EAC-CA verification task", e);
			}
		}
		if (signatureFuture != null) {
			try {
				signatureFuture.get();
			} catch (InterruptedException ie) {
				LOG.log(Level.WARNING, "DSCS verification interrupted", ie);
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				LOG.log(Level.WARNING,
						"Exception during DSCS verification task", e);
			}
		}
		if (hashFuture != null) {
			try {
				hashFuture.get();
			} catch (InterruptedException ie) {
				LOG.log(Level.WARNING, "HT verification interrupted", ie);
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				LOG.log(Level.WARNING, "Exception during HT verification task",
						e);
			}
		}
	}

	private class AAVerificationTask implements Callable<Boolean> {

		private final DocumentType documentType;

		private final ActiveAuthenticationResult result;

		private final VerificationStatusBuilder status;

		AAVerificationTask(DocumentType documentType,
				ActiveAuthenticationResult result, VerificationStatusBuilder status) {
			this.documentType = documentType;
			this.result = result;
			this.status = status;
		}

		@Override
		public Boolean call() {
			return verifyAA(documentType, result, status);
		}
	}

	private class EACCATask implements Callable<Boolean> {

		private final DocumentType documentType;
		private final CAResult result;
		private final byte[] ef14;
		private final VerificationStatusBuilder status;

		EACCATask(DocumentType documentType, CAResult result, byte[] ef14,
				VerificationStatusBuilder status) {
			this.documentType = documentType;
			this.result = result;
			this.ef14 = ef14;
			this.status = status;
		}

		@Override
		public Boolean call() {
			return verifyEACCA(documentType, result, ef14, status);
		}
	}

	private class HashVerificationTask implements Callable<Void> {

		private final SODFile sod;
		private final Map<Integer, byte[]> dataGroups;
		private final Collection<Integer> tags;
		private final VerificationStatusBuilder status;

		HashVerificationTask(SODFile sod, Map<Integer, byte[]> dataGroups,
							 Collection<Integer> tags, VerificationStatusBuilder status) {
			this.sod = sod;
			this.dataGroups = dataGroups;
			this.tags = tags;
			this.status = status;
		}

		@Override
		public Void call() {
			Map<Integer, byte[]> filteredDataGroups = filterDataGroups(
					dataGroups, tags);
			verifyHT(filteredDataGroups, sod, status);
			return null;
		}
	}

	/**
	 * DS is checked before CS, in the same thread.
	 */
	private class SignatureVerificationTask implements Callable<Void> {

		private final SODFile sod;
		private final VerificationStatusBuilder status;

		SignatureVerificationTask(SODFile sod, VerificationStatusBuilder status) {
			this.sod = sod;
			this.status = status;
		}

		@Override
		public Void call() {
			verifyDS(sod, status);
			verifyCS(sod, status);
			return null;
		}
	}
}
