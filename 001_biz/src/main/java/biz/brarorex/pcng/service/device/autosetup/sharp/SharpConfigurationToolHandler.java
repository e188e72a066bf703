/*
 * Builds the command line for an external Sharp configuration tool from the setup parameters. It
 * runs the tool through a MessageProvidingProcessRunner on a shared pool of five threads, then
 * reads the result: exit value zero means success. Failure text is scanned for an "[error-code:N]"
 * marker that maps to a translatable AutoSetupError. The argument list is fixed in the
 * constructor, so the parameters must be complete by then. The result and message methods read the
 * runner's state, so they describe a run only once execute has been called.
 */
package biz.brarorex.pcng.service.device.autosetup.sharp;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.MessageProvidingProcessRunner;
import biz.brarorex.pcng.service.device.autosetup.AutoSetupError;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SharpConfigurationToolHandler {

    /**
     * Keeps each argument paired with a hide-in-logs flag at the same index, so the two arrays
     * handed to the runner line up one to one; only the admin password is flagged.
     */
    private static class ArgList {
        private final List<String> args;
        private final List<Boolean> argsToHideInLogs;

        private ArgList() {
            this.args = new ArrayList<>();
            this.argsToHideInLogs = new ArrayList<>();
        }

        private void add(String arg, boolean shouldHideArgInLogs) {
            args.add(arg);
            argsToHideInLogs.add(shouldHideArgInLogs);
        }

        private String[] getArgs() {
            return args.toArray(new String[0]);
        }

        /**
         * Unboxes into a primitive array because the runner takes boolean[]; its length always
         * equals that of getArgs.
         */
        private boolean[] getArgsToHide() {
            boolean[] retVal = new boolean[argsToHideInLogs.size()];
            for (int i = 0; i < argsToHideInLogs.size(); i++) {
                retVal[i] = argsToHideInLogs.get(i);
            }

            return retVal;
        }
    }

    /**
     * Maps the tool's numeric error codes to message keys; entries with a resolution key also give
     * a remedy text, and the argument arrays are substituted into those messages.
     */
    private enum ErrorCode {
        DEFAULT(0, "AutoSetupError.sharp.config-tool.default"),
        UNKNOWN_1(1, "AutoSetupError.sharp.config-tool.1"),
        SCRIPT_FAIL_2(2, "AutoSetupError.sharp.config-tool.2"),
        SCRIPT_FAIL_3(3, "AutoSetupError.sharp.config-tool.3"),
        CANT_ACCESS_DEVICE(4, "AutoSetupError.sharp.config-tool.4"),
        DEVICE_IN_ERROR(5, "AutoSetupError.sharp.config-tool.5"),
        ADMIN_LOGIN_FAIL(6, "AutoSetupError.sharp.config-tool.6",
                null,
                "AutoSetupError.sharp.config-tool.6.resolution",
                null),
        N2_UNSUPPORTED(7, "AutoSetupError.sharp.config-tool.7",
            null,
            "AutoSetupError.sharp.config-tool.7.resolution",
            new String[] {"Sharp OSA"}),
        CANT_DETECT_SHARP(8, "AutoSetupError.sharp.config-tool.8"),
        PROCESSING_IS_IN_MOTION(5000, "AutoSetupError.sharp.config-tool.5000",
            null,
            "AutoSetupError.sharp.config-tool.5000.resolution",
            new String[]{"<a href=\"https://support.example/kb/Main/SharpEmbeddedError5000\" target=\"_blank\">", "</a>"});

        private final int code;
        private final String translationCode;
        private final String[] translationArgs;
        private final String resolutionCode;
        private final String[] resolutionArgs;

        ErrorCode(int code, @Nullable String translationCode) {
            this.code = code;
            this.translationCode = translationCode;
            this.translationArgs = null;
            this.resolutionCode = null;
            this.resolutionArgs = null;
        }

        ErrorCode(int code, @Nullable String translationCode, @Nullable String[] translationArgs,
                  @Nullable String resolutionCode, @Nullable String[] resolutionArgs) {
            this.code = code;
            this.translationCode = translationCode;
            this.translationArgs = translationArgs;
            this.resolutionCode = resolutionCode;
            this.resolutionArgs = resolutionArgs;
        }

        /**
         * Keeps the tool's raw message alongside the keys so the untranslated text travels with
         * the error.
         */
        AutoSetupError buildError(String errorMessage) {
            return new AutoSetupError(errorMessage,
                    translationCode,
                    translationArgs,
                    null,
                    resolutionCode,
                    resolutionArgs);
        }

        /**
         * Unknown codes fall back to DEFAULT; for example 42 matches no entry and gives DEFAULT,
         * while 6 gives ADMIN_LOGIN_FAIL with its resolution key.
         */
        static ErrorCode fromCode(int code) {
            return Arrays.stream(ErrorCode.values())
                    .filter(ec -> ec.code == code)
                    .findFirst()
                    .orElse(DEFAULT);
        }
    }


    private static final Logger logger = LoggerFactory.getLogger(SharpConfigurationToolHandler.class);

    private static ThreadPoolExecutor sharpConfigToolThreadPool;

    /**
     * Synchronized so concurrent first callers create only one pool. It has five fixed threads and
     * an unbounded queue, so a sixth simultaneous run waits rather than being rejected.
     * Core-thread timeout lets all threads exit after 60 idle seconds.
     */
    private static synchronized ThreadPoolExecutor getSharpConfigToolThreadPool() {
        if (sharpConfigToolThreadPool == null) {
            sharpConfigToolThreadPool = new ThreadPoolExecutor(5,
                    5,
                    60L,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(),
                    new ThreadFactoryBuilder().setNameFormat("sharp-config-tool-thread-pool-%d").build());
            sharpConfigToolThreadPool.allowCoreThreadTimeOut(true);
        }
        return sharpConfigToolThreadPool;
    }

    /**
     * Passed to the runner as its time limit for one tool run, in seconds.
     */
    private static final int TIMEOUT_SHARP_TOOL_SECS = 120;

    private static final String SHORT_OPT_PREFIX = "-";
    private static final String LONG_OPT_PREFIX = "--";

    // Sharp config-tool options
    private static final String SHOW_RELEASE_OPT = "p";
    private static final String SHOW_SCAN_OPT = "s";
    private static final String SHOW_HOME_OPT = "o";
    private static final String N2_BROWSER_OPT = "n";
    private static final String SCAN_ICON_OPT = "--scan-icon";
    private static final String HOME_ICON_OPT = "--home-icon";
    private static final String RELEASE_ICON_OPT = "--print-release-icon";


    private final ExtDeviceAPI extDeviceAPI;
    private final SharpAutoSetupParams taskParams;
    private final boolean useN2;
    private final MessageProvidingProcessRunner sharpConfigurationToolRunner;


    SharpConfigurationToolHandler(ExtDeviceAPI extDeviceAPI, SharpAutoSetupParams taskParams, boolean useN2) {
        this.extDeviceAPI = extDeviceAPI;
        this.taskParams = taskParams;
        this.useN2 = useN2;

        SharpConfigurationToolHandler.ArgList argList = configurationToolArgs();
        // The arguments are built once here, so later changes to taskParams do not reach the tool.
        this.sharpConfigurationToolRunner = new MessageProvidingProcessRunner(argList.getArgs(), argList.getArgsToHide(), TIMEOUT_SHARP_TOOL_SECS);
    }


    void execute() throws Exception {
        // The runner's exception is caught inside the task and returned as a value, so the caller
        // rethrows the original exception rather than an ExecutionException wrapper.
        Future<Optional<Exception>> futureException = getSharpConfigToolThreadPool().submit(() -> {
            try {
                sharpConfigurationToolRunner.execute();
            } catch (Exception e) {
                return Optional.of(e);
            }
            return Optional.empty();
        });
        // Blocks the calling thread until the tool finishes or the runner gives up.
        Optional<Exception> exception = futureException.get();

        if (exception.isPresent()) {
            // There was some exception interacting with the external process
            throw exception.get();
        }
    }

    boolean isExecutionCompletedSuccessfully() {
        // A missing exit value counts as -1, so a run that never reported an exit is treated as
        // failed.
        return sharpConfigurationToolRunner.getProcessExitValue().orElse(-1) == 0;
    }

    /**
     * The tool reads its trailing arguments by position, so their order must stay as built. That
     * order is: tool path, optional flag group, three icon option/path pairs, then device name,
     * host, server address, SSL port, admin user and password.
     */
    private ArgList configurationToolArgs() {
        SharpConfigurationToolHandler.ArgList argList = new ArgList();

        String appPathBase = appIconPathBase();

        argList.add(ServerConfig.getInstance().getSharpConfigToolBinDirForPlatform(), false);

        String advancedOptions = getShortConfigToolRunningOpts();
        if (!StringUtils.isEmpty(advancedOptions)) {
            argList.add(advancedOptions, false);
        }

        argList.add(SCAN_ICON_OPT, false);
        argList.add(appPathBase + "scan-app.png", false);
        argList.add(RELEASE_ICON_OPT, false);
        argList.add(appPathBase + "print-release-app.png", false);
        argList.add(HOME_ICON_OPT, false);
        argList.add(appPathBase + "home-app.png", false);

        argList.add(taskParams.getDeviceName(), false);

        // Device connect IP or hostname
        argList.add(taskParams.getHostnameOrIp(), false);

        // PaperCut address
        argList.add(extDeviceAPI.getServerNetworkAddress(), false);
        argList.add(String.valueOf(extDeviceAPI.getServerSslPort()), false);

        argList.add(taskParams.getAdminUsername(), false);
        argList.add(taskParams.getAdminPassword(), true);

        return argList;
    }

    /**
     * Returns "" when no flag applies, and the caller then omits the argument entirely. For
     * example, release and home icons shown without N2 give "-po", while scan with N2 gives "-sn".
     */
    private String getShortConfigToolRunningOpts() {
        if (!taskParams.getShowReleaseAppIcon()
                && !taskParams.getShowScanAppIcon()
                && !taskParams.getShowHomeAppIcon()
                && !useN2) {
            return "";
        }

        return SHORT_OPT_PREFIX
                + (taskParams.getShowReleaseAppIcon() ? SHOW_RELEASE_OPT : "")
                + (taskParams.getShowScanAppIcon() ? SHOW_SCAN_OPT : "")
                + (taskParams.getShowHomeAppIcon() ? SHOW_HOME_OPT : "")
                + (useN2 ? N2_BROWSER_OPT : "");
    }

    private String appIconPathBase() {
        return ServerConfig.getInstance().getServerHome() + "/deployment/sharp/icons/";
    }

    Optional<AutoSetupError> getError() {
        Optional<String> errMsgOpt = sharpConfigurationToolRunner.getFailureReason();
        if (!errMsgOpt.isPresent()) {
            return Optional.empty();
        }

        String errMsg = errMsgOpt.get();
        // Takes the first "[error-code:digits]" in the text; for example "...[error-code:5000]..."
        // gives PROCESSING_IS_IN_MOTION.
        Matcher matcher = Pattern.compile("\\[error-code:([0-9]+)]").matcher(errMsg);
        if (matcher.find()) {
            try {
                int errorCode = Integer.parseInt(matcher.group(1));

                return Optional.of(ErrorCode.fromCode(errorCode).buildError(errMsg));

            } catch (NumberFormatException e) {
                logger.error("Failed to parse error code.", e);
            }
        }
        // Default
        return Optional.of(ErrorCode.DEFAULT.buildError(errMsg));
    }

    List<String> getFormattedMessages() {
        // Adds "..." to each pending message from the runner so it reads as an action still in
        // progress.
        return sharpConfigurationToolRunner.getAwaitingMessages().stream()
                .map(message -> message.concat("..."))
                .collect(Collectors.toList());
    }
}
