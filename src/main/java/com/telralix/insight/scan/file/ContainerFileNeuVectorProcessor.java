/*
 * Scans a container image with the NeuVector scanner library and returns its report as
 * pretty-printed JSON. doProcess reads the scanner, registry and runtime settings through getValue
 * into instance fields, falling back to defaults. It then calls getNeuVectorContainerScanReport,
 * which splits the item path into image, tag and optional registry and chooses a registry or local
 * scan. Both scan methods build an NVScanner from those fields, so the fields must be set first. A
 * report carrying an error message becomes a RuntimeException; otherwise non-OS modules may be
 * dropped before serialization.
 */
package com.telralix.insight.scan.file;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.neuvector.Scanner;
import com.neuvector.model.Image;
import com.neuvector.model.NVScanner;
import com.neuvector.model.Registry;
import com.neuvector.model.ScanModule;
import com.neuvector.model.ScanRepoReportData;

import de.schlichtherle.truezip.file.TFile;

import java.util.Arrays;
import java.util.Locale;

import org.slf4j.Logger;
import org.apache.commons.lang3.StringUtils;

/**
 * Uses NeuVector to scan Container Images
 */
public class ContainerFileNeuVectorProcessor extends AbstractContainerFileProcessor {

	/**
	 * Prefix handed to the base class for items this processor handles; the Sonatype processor
	 * also checks item paths against it to detect integration-driven requests.
	 */
	public static final String CONTAINER_FILE_PREFIX = "container:";
	//NeuVector Scanner Configuration
	public static final String NEXUS_CONTAINER_SCANNING_SCANNER_IMAGE = "NEXUS_CONTAINER_SCANNING_SCANNER_IMAGE";
	/**
	 * Registry settings for the scanner image, passed to NVScanner with it; they are separate from
	 * the inherited credentials used for the image being scanned in registry scans.
	 */
	public static final String NEXUS_CONTAINER_SCANNING_REGISTRY_URL = "NEXUS_CONTAINER_SCANNING_REGISTRY_URL";
	public static final String NEXUS_CONTAINER_SCANNING_REGISTRY_USER = "NEXUS_CONTAINER_SCANNING_REGISTRY_USER";
	public static final String NEXUS_CONTAINER_SCANNING_REGISTRY_PASSWORD = "NEXUS_CONTAINER_SCANNING_REGISTRY_PASSWORD";
	/**
	 * Only looked up to warn that it is deprecated; its value is never used.
	 */
	public static final String NEXUS_CONTAINER_SCANNING_MOUNT_PATH = "NEXUS_CONTAINER_SCANNING_MOUNT_PATH";

	public static final String DEFAULT_SCANNER_IMAGE = "scanner:latest";
	public static final String DEFAULT_REGISTRY_URL = "http://registry.hub.docker.com/neuvector";
	/**
	 * Maps the Docker socket to the same path on both sides; used when
	 * NEXUS_CONTAINER_SOCKET_MAPPING is unset.
	 */
	public static final String DEFAULT_SOCKET_MAPPING = "/var/run/docker.sock:/var/run/docker.sock";

	/**
	 * Reassigned on every doProcess call and read by both scan methods when they build the
	 * NVScanner.
	 */
	private String nvScannerImage;
	private String nvRegistryURL;
	private String nvRegistryUser;
	private String nvRegistryPassword;

	/**
	 * Runtime name passed as is to NVScanner, "docker" unless NEXUS_CONTAINER_SCANNING_RUNTIME is
	 * set.
	 */
	private String runtime;
	private String socketMapping;

	public ContainerFileNeuVectorProcessor(Logger log, ScanSession scanSession) {
		super(log, scanSession, CONTAINER_FILE_PREFIX);
	}

	@Override
	protected String doProcess(TFile file, FileVisitor fileVisitor) {
		// Scanner Image
		String scannerImage = getValue(NEXUS_CONTAINER_SCANNING_SCANNER_IMAGE);
		String registryUrl = getValue(NEXUS_CONTAINER_SCANNING_REGISTRY_URL);
		// Only null selects the default; a configured empty string is kept as an empty string.
		this.nvScannerImage = scannerImage == null ? DEFAULT_SCANNER_IMAGE : scannerImage;
		this.nvRegistryURL = registryUrl == null ? DEFAULT_REGISTRY_URL : registryUrl;
		// User and password have no default and may stay null.
		this.nvRegistryUser = getValue(NEXUS_CONTAINER_SCANNING_REGISTRY_USER);
		this.nvRegistryPassword = getValue(NEXUS_CONTAINER_SCANNING_REGISTRY_PASSWORD);

		String runtime = getValue("NEXUS_CONTAINER_SCANNING_RUNTIME");
		String socketMapping = getValue("NEXUS_CONTAINER_SOCKET_MAPPING");
		// Any non-null value is taken verbatim, with no check that it names a known runtime.
		this.runtime = runtime == null ? "docker" : runtime;
		this.socketMapping = socketMapping == null ? DEFAULT_SOCKET_MAPPING : socketMapping;

		log.info("Using runtime: {}", this.runtime);
		log.info("Using socketMapping: {}", this.socketMapping);

		// Warn for deprecated mount path var
		if (scanSession.getEnvVar(NEXUS_CONTAINER_SCANNING_MOUNT_PATH) != null
				|| System.getenv(NEXUS_CONTAINER_SCANNING_MOUNT_PATH) != null) {
			log.warn("NEXUS_CONTAINER_SCANNING_MOUNT_PATH is deprecated and should not be provided.");
		}

		// Must come after the assignments above, since both report methods build the scanner from
		// these fields.
		return getNeuVectorContainerScanReport(file);
	}

	/**
	 * Scans the image named by the file path, from its remote registry when one is given, otherwise locally,
	 * and returns the scan report as JSON.
	 */
	private String getNeuVectorContainerScanReport(TFile file) {

		// Normalize Windows path separators
		String itemPath = file.getPath().replace('\\', '/');
		// Splits the normalized path into image, tag and optional remote registry using the
		// inherited parser.
		RegistryImageTagDto registryImageTagDto = getRegistryImageTag(itemPath);
		String repository = registryImageTagDto.image;
		String repositoryTag = registryImageTagDto.tag;
		String remoteRegistry = registryImageTagDto.remoteRegistry;

		// Any non-null remote registry selects the registry scan; the Sonatype processor
		// additionally requires it to start with "http".
		if (remoteRegistry != null) {
			log.info("Invoking remote registry scanning for: {}", file.getPath());
			// If registry info is provide we will use remote scanner
			return getNeuVectorContainerScanReportFromRegistry(repository, repositoryTag, remoteRegistry);
		} else {
			log.info("Invoking local scan for: {}", file.getPath());
			return getNeuVectorContainerScanReportFromLocal(repository, repositoryTag);
		}
	}

	private String getNeuVectorContainerScanReportFromLocal(String repository, String repositoryTag) {
		Image img = new Image(repository, repositoryTag);
		NVScanner nvScanner = new NVScanner(nvScannerImage, nvRegistryURL, nvRegistryUser, nvRegistryPassword, log, runtime, socketMapping);
		ScanRepoReportData scanReportData = Scanner.scanLocalImage(img, nvScanner,"");
		// A failed scan shows up as an error message in the returned report rather than an
		// exception; null and empty messages both count as success.
		if (StringUtils.isNotEmpty(scanReportData.getError_message())) {
			// error in the report
			throw new RuntimeException(scanReportData.getError_message());
		}
		// Filtering runs before serialization so the removed modules never reach the JSON.
		filterNonOsSources(scanReportData);
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(scanReportData);
	}

	private String getNeuVectorContainerScanReportFromRegistry(String repository, String repositoryTag, String registryURL) {
		// Credentials for the scanned image's registry come from inherited fields, not from the
		// NVScanner registry settings.
		String regUser = this.imageRegistryUserName;
		String regPassword = this.imageRegistryUserPassword;

		Registry registry = new Registry(registryURL, regUser, regPassword, repository, repositoryTag);
		NVScanner nvScanner = new NVScanner(nvScannerImage, nvRegistryURL, nvRegistryUser, nvRegistryPassword, log, runtime, socketMapping);
		ScanRepoReportData scanReportData = Scanner.scanRegistry(registry, nvScanner, "", true);
		if (StringUtils.isNotEmpty(scanReportData.getError_message())) {
			// error in the report
			throw new RuntimeException(scanReportData.getError_message());
		}
		filterNonOsSources(scanReportData);
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(scanReportData);
	}

	/**
	 * Drops modules whose lowercased source is in the inherited NON_OS_SOURCES set, but only when
	 * NEXUS_CONTAINER_INCLUDE_ONLY_OS_COMPONENTS is exactly "true"; "TRUE" or " true" leave the
	 * report untouched. A null report data, report or modules array also returns early, and the
	 * filtered array replaces the original in place.
	 */
	void filterNonOsSources(ScanRepoReportData scanReportData) {

		if(!"true".equals(getValue("NEXUS_CONTAINER_INCLUDE_ONLY_OS_COMPONENTS"))){
			return;
		}

		if(scanReportData == null) {
			return;
		}

		if(scanReportData.getReport() == null) {
			return;
		}

		if(scanReportData.getReport().getModules() == null) {
			return;
		}

		// Lowercasing with Locale.ROOT means a source "JAR" matches an entry "jar" whatever the
		// JVM's default locale is.
		scanReportData.getReport().setModules(
				Arrays.stream(scanReportData.getReport().getModules())
						.filter(scanModule -> !NON_OS_SOURCES.contains(scanModule.getSource().toLowerCase(Locale.ROOT)))
						.toArray(ScanModule[]::new));

	}

}
