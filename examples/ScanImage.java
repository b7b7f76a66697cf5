/*
 * Command-line entry point that takes one argument, the path of an image tar. It builds a
 * ContainerImageScanRequest for that local file, using the JVM temp directory as storage, runs
 * Standalone.scanOnDemandCycloneDx and prints the returned BOM as CycloneDX JSON.
 */
import com.telralix.insight.scan.container.image.ContainerImageScanRequest;
import com.telralix.insight.scan.container.image.Standalone;

import java.nio.file.Path;

import org.cyclonedx.Version;
import org.cyclonedx.generators.BomGeneratorFactory;
import org.cyclonedx.model.Bom;

/**
 * Scans an image tar written by "docker save" or "podman save" and prints its CycloneDX BOM as JSON.
 *
 * <pre>
 * mvn -B package -DskipTests
 * java -cp "target/classes:target/lib/*" examples/ScanImage.java image.tar
 * </pre>
 */
public class ScanImage {

  public static void main(String[] args) throws Exception {
    // Any other argument count prints the usage line to standard error and exits with status 2
    // before a request is built.
    if (args.length != 1) {
      System.err.println("usage: java -cp \"target/classes:target/lib/*\" examples/ScanImage.java <image.tar>");
      System.exit(2);
    }
    ContainerImageScanRequest request = new ContainerImageScanRequest();
    // a local image: the path of an existing .tar, read without any container runtime
    request.setImageReferenceName(args[0]);
    request.setInvokedByIntegrations(true);
    request.setRemoteScanRequest(false);
    request.setRuntime("docker");
    request.setStorageDirectory(Path.of(System.getProperty("java.io.tmpdir")));

    // Scan failures are not caught here; they leave main as exceptions.
    Bom bom = Standalone.scanOnDemandCycloneDx(request);
    System.out.println(BomGeneratorFactory.createJson(Version.VERSION_16, bom).toJsonString());
  }
}
