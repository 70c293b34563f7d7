/*
 * Command-line entry of the back end, which loads the settings and then either starts the Hanwha
 * video driver and blocks for good, or runs one command and exits with 0 on success or 1 on
 * failure. Both commands find the platform info by reflection. create-vms builds a VMS with the
 * template type's factory and saves it. live-url asks the platform's cross-authenticator for a GET
 * ticket for the camera's VMS and appends it to the camera's live MJPEG URL.
 */
package z9.daemon;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;

import z9.config.DaemonConfig;
import z9.config.video.HanwhaDriverConfig;
import z9.config.video.VideoDriverConfigs;
import z9.db.DbFacade;
import z9.drivers.video.VideoCrossAuthenticator;
import z9.drivers.video.hanwha.DevCreationTemplateData_VMS_HANWHA_WISENET_WAVE;
import z9.drivers.video.hanwha.HanwhaDriver;
import z9.drivers.video.hanwha.HanwhaJsonApi;
import z9.meta.ObjectModel;
import z9.om.api.DevCreationTemplateType;
import z9.om.dev.types.Camera;
import z9.om.dev.types.VMS;
import z9.om.dev.types.VMSCommType;
import z9.platform.DevPlatformInfo;
import z9.platform.DevPlatformInfoHolder;
import z9.util.Logging;

/**
 * The back end's start. With no arguments it runs the video driver; the other forms do what the
 * back end's API does with the platform info.
 */
public final class Z9Daemon {

	private static final Logger logger = LogManager.getLogger(Z9Daemon.class);

	static final String USAGE = "Usage: Z9Daemon [run]\n"
		+ "       Z9Daemon create-vms <DevCreationTemplateType> <name> <address> <port> <HTTP|HTTPS> <username> <password>\n"
		+ "       Z9Daemon live-url <camera unid>";

	/** Loaded by name, as the back end loads each platform's holder */
	static final String PLATFORM_INFO_HOLDER_CLASS_NAME = "z9.platform.video.VideoHanwhaDevPlatformInfoHolder";

	private Z9Daemon() {
	}

	public static void main(String[] args) throws Exception {
		Logging.redirectJulLogging();
		// Loaded before the command is read and outside the try, so a bad settings file ends main
		// with its own exception rather than the one-line error.
		DaemonConfig daemonConfig = loadConfig();
		// Only the first argument picks the command, so arguments after run are ignored.
		String command = args.length == 0 ? "run" : args[0];
		if (command.equals("run")) {
			DbFacade dbFacade = new DbFacade(daemonConfig.jdbcUrl);
			new HanwhaDriver().run(new Z9DaemonGlobals(daemonConfig, dbFacade), new ThreadGroup("video-drivers"));
			// The polling thread is a daemon thread, so main must block here or the JVM would exit
			// at once.
			Thread.currentThread().join();
			return;
		}
		try {
			// Counts include the command itself: create-vms takes seven values and live-url one;
			// any other form ends in the usage text.
			if (command.equals("create-vms") && args.length == 8) {
				System.out.println(createVms(new DbFacade(daemonConfig.jdbcUrl), args[1], args[2], args[3], args[4], args[5], args[6], args[7]));
			} else if (command.equals("live-url") && args.length == 2) {
				System.out.println(liveUrl(new DbFacade(daemonConfig.jdbcUrl), args[1]));
			} else {
				throw new IllegalArgumentException(USAGE);
			}
		} catch (Exception e) {
			// Only the message reaches stderr, e.g. "Port is not a number: abc"; the stack trace
			// goes to the debug log.
			logger.debug(command + " failed", e);
			System.err.println(e.getMessage() != null ? e.getMessage() : e.toString());
			System.exit(1);
		}
		System.exit(0);
	}

	/**
	 * Reads z9-daemon.properties from the classpath; a system property of the same name overrides a setting.
	 */
	static DaemonConfig loadConfig() throws Exception {
		Properties properties = new Properties();
		try (InputStream is = Z9Daemon.class.getClassLoader().getResourceAsStream("z9-daemon.properties")) {
			properties.load(is);
		}
		// Copied after the file is loaded, so system properties win:
		// -Dvideo.pollIntervalMillis=5000 replaces the file's value.
		properties.putAll(System.getProperties());
		// A missing or non-numeric poll interval throws NumberFormatException; a missing
		// autoSyncCameras parses as false.
		return new DaemonConfig(properties.getProperty("jdbcUrl"),
			new VideoDriverConfigs(Long.parseLong(properties.getProperty("video.pollIntervalMillis")),
				new HanwhaDriverConfig(Boolean.parseBoolean(properties.getProperty("video.hanwha.autoSyncCameras")))));
	}

	/**
	 * Each call makes a new holder through its no-argument constructor and returns its instance.
	 */
	static DevPlatformInfo loadPlatformInfo() throws Exception {
		return ((DevPlatformInfoHolder) Class.forName(PLATFORM_INFO_HOLDER_CLASS_NAME)
			.getDeclaredConstructor().newInstance()).getInstance();
	}

	/**
	 * Makes a VMS with the Factory of the template type, and saves it.
	 * @return its unid
	 */
	static Integer createVms(DbFacade dbFacade, String templateTypeName, String name, String address, String port,
			String commType, String username, String password) throws Exception {
		DevCreationTemplateType templateType = parse(DevCreationTemplateType.class, templateTypeName, "template type");
		Class<?> factoryClass = loadPlatformInfo().getDevCreationTemplateFactory(templateType);
		if (factoryClass == null) throw new IllegalArgumentException("The platform has no template " + templateType);
		DevCreationTemplateData_VMS_HANWHA_WISENET_WAVE data = new DevCreationTemplateData_VMS_HANWHA_WISENET_WAVE();
		data.name = name;
		data.address = address;
		// Port and comm type are parsed before the factory runs, so bad input stops the command
		// with nothing saved.
		data.port = parseInteger(port, "Port");
		data.commType = parse(VMSCommType.class, commType, "comm type");
		data.username = username;
		data.password = password;
		DevCreationTemplateData_VMS_HANWHA_WISENET_WAVE.Factory factory =
			(DevCreationTemplateData_VMS_HANWHA_WISENET_WAVE.Factory) factoryClass.getDeclaredConstructor().newInstance();
		VMS vms = factory.create(templateType, data);
		Session session = dbFacade.openSession();
		try {
			// If flush or commit throws, closeSession rolls the transaction back.
			DbFacade.beginTransactionIfNotActive(session);
			session.save(vms);
			DbFacade.flushAndCommit(session);
		} finally {
			dbFacade.closeSession(session);
		}
		return vms.getUnid();
	}

	/**
	 * Has the platform's cross-authenticator get a GET ticket for the camera's VMS.
	 * @return the URL of the camera's live MJPEG stream, with the ticket
	 */
	static String liveUrl(DbFacade dbFacade, String cameraUnid) throws Exception {
		// The class comes from the platform's video capabilities and is instantiated once per
		// call.
		String crossAuthenticatorClassName = loadPlatformInfo().getVideoCapabilities().getCrossAuthenticatorClassName();
		VideoCrossAuthenticator crossAuthenticator = (VideoCrossAuthenticator) Class.forName(crossAuthenticatorClassName)
			.getDeclaredConstructor().newInstance();
		Session session = dbFacade.openSession();
		try {
			Camera camera = session.get(Camera.class, (Serializable) parseInteger(cameraUnid, "Camera unid"));
			// A camera with no physical parent has no VMS to ask for a ticket, so it fails like an
			// unknown unid.
			if (camera == null || camera.getPhysicalParent() == null) {
				throw new IllegalArgumentException("No camera of a VMS with unid " + cameraUnid);
			}
			VMS vms = ObjectModel.proxySafeCast(camera.getPhysicalParent(), VMS.class);
			String ticket = crossAuthenticator.crossAuthenticate(vms, "GET", session);
			// A VMS with no stored port uses the API's default port, and the HTTPS comm type
			// selects an https base.
			int port = vms.getPort() == null ? HanwhaJsonApi.DEFAULT_PORT : vms.getPort();
			String urlBase = HanwhaJsonApi.createUrlBase(vms.getAddress(), port, vms.getVMSConfig().getCommType() == VMSCommType.HTTPS);
			return HanwhaJsonApi.mjpegUrl_Live(urlBase, camera.getExternalId()) + "?_ticket=" + ticket;
		} finally {
			dbFacade.closeSession(session);
		}
	}

	/**
	 * parseInteger("80a", "Port") throws "Port is not a number: 80a", which main prints as is.
	 */
	private static Integer parseInteger(String value, String what) {
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(what + " is not a number: " + value);
		}
	}

	/**
	 * Names match exactly, case included: "https" as comm type throws "Unknown comm type: https".
	 */
	private static <E extends Enum<E>> E parse(Class<E> enumClass, String name, String what) {
		try {
			return Enum.valueOf(enumClass, name);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Unknown " + what + ": " + name);
		}
	}
}
