/*
 * Scans a container image or image tar with the in-process Standalone scanner and returns the
 * report as JSON. doProcess resolves the image reference, registry host, storage path, runtime and
 * socket through getValue, which prefers the scan configuration's properties. It then opens a
 * ScanContext that keeps the extracted image directory until the try block closes. Inside that
 * block the report is checked for errors and optionally reduced to OS modules. When a file visitor
 * is present, ContainerJavaBinaryEmitter hashes top-level jars so their modules can be removed
 * before serialization. The diagnostic methods only write log lines.
 */
package com.telralix.insight.scan.file;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.telralix.insight.scan.container.image.CustomUtils;
import com.telralix.insight.scan.container.image.ScanOnDemandReportData;
import com.telralix.insight.scan.container.image.Standalone;
import com.telralix.insight.scan.container.image.cvetools.Image;
import com.telralix.insight.scan.container.image.vendor.originator.controller.RESTScanModule;
import com.telralix.insight.scan.container.image.vendor.originator.controller.RESTScanRepoReport;
import com.telralix.insight.scan.container.image.vendor.originator.gorpmdb.pkg.sqlite3.SQLiteNativeBootstrap;

import de.schlichtherle.truezip.file.TFile;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ContainerFileSonatypeProcessor extends AbstractContainerFileProcessor {
	
	/**
	 * When unset, null storage is passed to the scanner and the diagnostics inspect java.io.tmpdir
	 * instead.
	 */
	static final String NEXUS_CONTAINER_IMAGE_SCAN_STORAGE_PATH = "NEXUS_CONTAINER_IMAGE_SCAN_STORAGE_PATH";
	public static final String CONTAINER_FILE_PREFIX = "sonatypeFirewallContainer:";

	/**
	 * Injected through the package-private constructor; the public constructor creates one that
	 * shares this processor's logger.
	 */
	private final ContainerJavaBinaryEmitter containerJavaBinaryEmitter;

	public ContainerFileSonatypeProcessor(Logger log, ScanSession scanSession) {
		this(log, scanSession, new ContainerJavaBinaryEmitter(log));
	}

	ContainerFileSonatypeProcessor(Logger log, ScanSession scanSession, ContainerJavaBinaryEmitter containerJavaBinaryEmitter) {
		super(log, scanSession, CONTAINER_FILE_PREFIX);

		this.containerJavaBinaryEmitter = containerJavaBinaryEmitter;
	}
	
	@Override
	protected String doProcess(TFile file, FileVisitor fileVisitor) {
		//Push our logger down to the scanner plugin
		SQLiteNativeBootstrap.setLogger(log);

		// Normalize Windows path separators
		String itemPath = file.getPath().replace('\\', '/');

		// Logs at most once per JVM, guarded by a static flag.
		logJvmEncodingDiagnostics();

		RegistryImageTagDto registryImageTagDto = getRegistryImageTag(itemPath);
		String imageReference;
		// Example: image "/tmp/app.tar" is used unchanged, while image "library/nginx" with tag
		// "1.25" becomes "library/nginx:1.25".
		if (registryImageTagDto.image.endsWith(".tar")) {
			// there is the case where the image name is an actual file on disk.
			imageReference = registryImageTagDto.image;
		} else {
			imageReference = registryImageTagDto.image + ":" + registryImageTagDto.tag;
		}
		
		String registry = extractRegistryDomain(registryImageTagDto.remoteRegistry);

		String storagePathValue = getValue(NEXUS_CONTAINER_IMAGE_SCAN_STORAGE_PATH);
		Path storagePath = null;
		if (storagePathValue != null) {
			storagePath = Paths.get(storagePathValue);
		}
		
		// A remote scan is requested only when a remote registry is given and starts with "http",
		// which covers both http and https values.
		boolean isRemoteScanRequest = registryImageTagDto.remoteRegistry != null && registryImageTagDto.remoteRegistry.startsWith("http");

		// Anything other than "podman" in any case, including null, falls back to docker.
		String runtime = "podman".equalsIgnoreCase(getValue("NEXUS_CONTAINER_SCANNING_RUNTIME")) ? "podman" : "docker";
		// Null means no usable socket path was found, which selects the scan overload that takes
		// no socket argument.
		String containerRuntimeSocket = extractRuntimeSocketPath(getValue("NEXUS_CONTAINER_SOCKET_MAPPING"));

		// Integrations pass items with the NeuVector-style "container:" prefix; an image tar on disk
		// is read locally as well, since the remote path can't open a file.
		boolean isInvokedByIntegrations = file.getPath().startsWith(ContainerFileNeuVectorProcessor.CONTAINER_FILE_PREFIX)
				|| registryImageTagDto.image.endsWith(".tar");

		String reportJsonStr;
		logScanEnvironmentDiagnostics(runtime, storagePath);
		// The context is closed when this block exits, so all use of the image directory and
		// report must stay inside it; the two branches differ only in whether a socket path is
		// passed.
		try (Standalone.ScanContext scanContext = containerRuntimeSocket == null
				? Standalone.scanOnDemandKeepingImageDirectory(registry, imageReference, imageRegistryUserName, imageRegistryUserPassword, storagePath, null, isRemoteScanRequest, runtime, isInvokedByIntegrations)
				: logAndOpenScanContext(registry, imageReference, storagePath, isRemoteScanRequest, runtime, isInvokedByIntegrations, containerRuntimeSocket)) {
			ScanOnDemandReportData scanReportData = scanContext.getReportData();
			// Failure arrives as an error message in the report; when a cause is present it is
			// chained into the RuntimeException.
			if (StringUtils.isNotEmpty(scanReportData.getErrMsg())) {
				// error in the report
				Throwable cause = scanReportData.getCause();
				if (cause != null) {
					throw new RuntimeException(scanReportData.getErrMsg(), cause);
				} else {
					throw new RuntimeException(scanReportData.getErrMsg());
				}
			}
			// Runs before the emitter reads the same report, so modules removed here are neither
			// hashed nor kept.
			filterNonOsSources(scanReportData);

			// Hashing needs a report, a retained image directory and a visitor to receive the
			// files; if any is missing, every jar module stays in the JSON.
			if (scanReportData.getReport() != null &&
					scanContext.getImageDirectory() != null &&
					fileVisitor != null) {
				Set<String> hashedTopLevels;
				try {
					hashedTopLevels = containerJavaBinaryEmitter.emit(
							scanReportData.getReport(),
							scanContext.getImageDirectory(),
							itemPath,
							fileVisitor);
				} catch (Exception e) {
					// An emission failure is not fatal: with an empty set nothing is removed and
					// the full report is still returned.
					log.warn("Failed to emit JAR <dir> elements for container scan: {}", e.getMessage());
					log.debug("Error details", e);
					hashedTopLevels = Collections.emptySet();
				}

				// Only jar modules whose top-level archive was actually hashed are removed, so
				// each archive appears either as a hashed file or in the JSON.
				removeHashedJarModules(scanReportData.getReport(), hashedTopLevels);
			}

			// this stays inside try because the ScanContext is going to clean up the image directory when we leave the try block
			try {
				reportJsonStr = CustomUtils.writeValueAsString(scanReportData);
			} catch (JsonProcessingException e) {
				throw new RuntimeException("Error generating the response from the Sonatype scanner", e);
			}
		}

		return reportJsonStr;
	}

	/**
	 * Same scan as the socket-less overload, with the default layer download timeout and the
	 * resolved socket path added; the socket is logged first.
	 */
	private Standalone.ScanContext logAndOpenScanContext(String registry, String imageReference,
														 Path storagePath, boolean isRemoteScanRequest, String runtime,
														 boolean isInvokedByIntegrations, String containerRuntimeSocket) {
		log.info("Using container runtime socket: {}", containerRuntimeSocket);
		return Standalone.scanOnDemandKeepingImageDirectory(registry, imageReference, imageRegistryUserName, imageRegistryUserPassword, storagePath, null, isRemoteScanRequest, runtime, isInvokedByIntegrations, Image.DEFAULT_LAYER_DOWNLOAD_TIMEOUT_MINUTES, containerRuntimeSocket);
	}

	/**
	 * Rebuilds the module list without jar modules covered by a hashed archive; an empty set or a
	 * null list leaves the report unchanged.
	 */
	private void removeHashedJarModules(RESTScanRepoReport report, Set<String> hashedTopLevels) {
		if (hashedTopLevels.isEmpty() || report.getModules() == null) {
			return;
		}

		List<RESTScanModule> filtered = report.getModules().stream()
				.filter(m -> !isCoveredByHashedTopLevel(m, hashedTopLevels))
				.collect(Collectors.toList());

		report.setModules(filtered);
	}

	/**
	 * Example: with top level "/opt/app.jar", the files "/opt/app.jar" and
	 * "/opt/app.jar:lib/x.jar" match, but "/opt/app.jar.bak" does not, because a prefix match
	 * needs the colon. Non-jar modules and null files never match.
	 */
	private static boolean isCoveredByHashedTopLevel(RESTScanModule m, Set<String> hashedTopLevels) {
		if (!"jar".equals(m.getSource()) || m.getFile() == null) {
			return false;
		}
		for (String top : hashedTopLevels) {
			if (m.getFile().equals(top) || m.getFile().startsWith(top + ":")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prefers values from the scan configuration properties when available
	 * and falls back to the inherited lookup otherwise.
	 */
	@Override
	protected String getValue(String key)
	{
		// Each null link in the scan, configuration and properties chain, or a missing key, falls
		// through to super.getValue.
		if (scanSession.getScan() != null
				&& scanSession.getScan().getConfiguration() != null
				&& scanSession.getScan().getConfiguration().getProperties() != null) {
			final String filePropertyValue = scanSession.getScan().getConfiguration().getProperties().getProperty(key);
			if (filePropertyValue != null) {
				log.debug("{} found in provided configuration parameters.", key);
				return filePropertyValue;
			}
		}

		return super.getValue(key);
	}

	/**
	 * Shared by all instances; compareAndSet lets only the first caller through, even when calls
	 * run concurrently.
	 */
	private static final AtomicBoolean ENCODING_DIAGNOSTICS_LOGGED = new AtomicBoolean();

	private void logJvmEncodingDiagnostics() {
		if (!ENCODING_DIAGNOSTICS_LOGGED.compareAndSet(false, true)) {
			return;
		}

		String fileEncoding = System.getProperty("file.encoding");
		String jnuEncoding = System.getProperty("sun.jnu.encoding");
		String defaultCharset = Charset.defaultCharset().name();
		String lang = System.getenv("LANG");
		String lcAll = System.getenv("LC_ALL");
		String lcCtype = System.getenv("LC_CTYPE");

		if (log.isDebugEnabled()) {
			log.debug("Container scan JVM diagnostics: file.encoding={}, sun.jnu.encoding={}, defaultCharset={}, LANG={}, LC_ALL={}, LC_CTYPE={}, java.version={}, os.name={}, os.arch={}",
					fileEncoding, jnuEncoding, defaultCharset, lang, lcAll, lcCtype,
					System.getProperty("java.version"),
					System.getProperty("os.name"),
					System.getProperty("os.arch"));
		}

		// A missing property only produces a debug line, while a present non-UTF-8 value produces
		// the warning at any log level.
		if (jnuEncoding == null) {
			log.debug("Container scan JVM does not expose sun.jnu.encoding; defaultCharset={}", defaultCharset);
		} else if (!isUtf8(jnuEncoding)) {
			log.warn("Container scan JVM has non-UTF-8 sun.jnu.encoding='{}' (file.encoding='{}', LANG='{}', LC_ALL='{}'). "
							+ "This is known to break container scans when image layers contain files with non-ASCII names. "
							+ "Set LANG=C.UTF-8 (or another UTF-8 locale) on the Jenkins agent's service environment.",
					jnuEncoding, fileEncoding, lang, lcAll);
		}
	}

	/**
	 * Debug-only. It logs the configured storage path, or java.io.tmpdir when none is set,
	 * together with its FileStore details. Any IOException or RuntimeException is logged and
	 * swallowed so diagnostics cannot fail the scan.
	 */
	private void logScanEnvironmentDiagnostics(String runtime, Path storagePath) {
		if (!log.isDebugEnabled()) {
			return;
		}

		try {
			log.debug("Container scan runtime resolved to: '{}'", runtime);

			Path effectivePath;
			String source;
			if (storagePath != null) {
				effectivePath = storagePath;
				source = NEXUS_CONTAINER_IMAGE_SCAN_STORAGE_PATH;
			} else {
				String temporaryDirectory = System.getProperty("java.io.tmpdir");
				if (temporaryDirectory == null || temporaryDirectory.isBlank()) {
					log.debug("Container scan storage path is not configured and java.io.tmpdir is unavailable");
					return;
				}

				effectivePath = Paths.get(temporaryDirectory);
				source = "java.io.tmpdir";
			}

			log.debug("Container scan storage path: configured='{}', effective='{}' (source={})",
					storagePath, effectivePath, source);

			// The storage directory may not exist yet, so the FileStore is read from its nearest
			// existing ancestor.
			Path probe = existingAncestor(effectivePath);
			if (probe == null) {
				log.debug("Container scan storage path '{}' has no existing ancestor; cannot inspect FileStore", effectivePath);
				return;
			}

			FileStore store = Files.getFileStore(probe);
			log.debug("Container scan storage FileStore: probedFrom='{}', name='{}', type='{}', readOnly={}, usableSpaceBytes={}, totalSpaceBytes={}",
					probe,
					store.name(),
					store.type(),
					store.isReadOnly(),
					store.getUsableSpace(),
					store.getTotalSpace());
		} catch (IOException | RuntimeException e) {
			log.debug("Container scan environment diagnostics failed: {}: {}", e.getClass().getName(), e.getMessage());
		}
	}

	/**
	 * Walks up from the absolute path until a component exists; a null input or no existing
	 * ancestor gives null.
	 */
	private static Path existingAncestor(Path path) {
		Path current = path == null ? null : path.toAbsolutePath();
		while (current != null) {
			if (Files.exists(current)) {
				return current;
			}

			current = current.getParent();
		}

		return null;
	}

	/**
	 * Checks existence on the real file system; the other overload takes the existence check as a
	 * parameter.
	 */
	static String extractRuntimeSocketPath(String socketMapping) {
		return extractRuntimeSocketPath(socketMapping, p -> Files.exists(Paths.get(p)));
	}

	/**
	 * Null, blank or URL-style values (containing "://") give null. Without a colon the whole
	 * value is tried; otherwise the part after the first colon, cut at a second colon, is
	 * preferred over the part before it. Example: "/a.sock:/b.sock:ro" returns "/b.sock" if it
	 * exists, else "/a.sock" if that exists, else null.
	 */
	static String extractRuntimeSocketPath(String socketMapping, Predicate<String> pathExists) {
		if (socketMapping == null) return null;
		String trimmed = socketMapping.trim();
		if (trimmed.isEmpty()) return null;

		if (trimmed.contains("://")) return null;

		int firstColon = trimmed.indexOf(':');
		if (firstColon < 0) {
			return isAcceptableSocketPath(trimmed, pathExists) ? trimmed : null;
		}

		String lhs = trimmed.substring(0, firstColon).trim();
		String afterFirst = trimmed.substring(firstColon + 1);
		int secondColon = afterFirst.indexOf(':');
		String rhs = (secondColon < 0 ? afterFirst : afterFirst.substring(0, secondColon)).trim();

		if (isAcceptableSocketPath(rhs, pathExists)) return rhs;
		if (isAcceptableSocketPath(lhs, pathExists)) return lhs;
		return null;
	}

	/**
	 * Accepts only paths starting with "/" that the predicate reports as existing.
	 */
	private static boolean isAcceptableSocketPath(String candidate, Predicate<String> pathExists) {
		if (candidate == null || candidate.isEmpty()) return false;
		if (!candidate.startsWith("/")) return false;
		return pathExists.test(candidate);
	}

	/**
	 * Case, hyphens and underscores are ignored, so "utf-8", "UTF_8" and "UTF8" all match; null
	 * does not.
	 */
	static boolean isUtf8(String encoding) {
		if (encoding == null) {
			return false;
		}

		String normalized = encoding.toUpperCase(Locale.ROOT)
				.replace("-", "")
				.replace("_", "");

		return normalized.equals("UTF8");
	}

	/**
	 * Extracts the authority (host and optional port) of the registry URL, or null when it is not a valid URL.
	 */
	private String extractRegistryDomain(final String url) {

		try {
			return new URL(url).getAuthority();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * Will filter out the modules with non os sources if the configuration is set to.
	 */
	void filterNonOsSources(ScanOnDemandReportData scanReportData) {

		if (scanReportData != null) {
			final RESTScanRepoReport report = scanReportData.getReport();
			if (report != null && CollectionUtils.isNotEmpty(report.getModules())) {
				String includeOnlyOsComponents = getValue("NEXUS_CONTAINER_INCLUDE_ONLY_OS_COMPONENTS");
				// Boolean.parseBoolean accepts "true" in any case, so "TRUE" enables filtering
				// here, unlike in the NeuVector processor; the filtered list replaces the
				// original.
				boolean filterModules = Boolean.parseBoolean(includeOnlyOsComponents);
				if (filterModules) {
					List<RESTScanModule> filteredModules = report.getModules().stream()
							.filter(module -> !NON_OS_SOURCES.contains(module.getSource().toLowerCase(Locale.ROOT)))
							.collect(Collectors.toList());
					report.setModules(filteredModules);
				}
			}
		}
	}

}
