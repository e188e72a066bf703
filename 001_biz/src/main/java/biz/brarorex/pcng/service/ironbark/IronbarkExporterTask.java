/*
 * Writes one IronbarkEventModel per call as a JSON file into a subfolder for its job type, after
 * filling in the user's email addresses and group names from UserManager. Each instance is tied to
 * one PrintJobType: the constructor looks that type up in a static table to choose the subfolder,
 * file suffix, JSON root name and Jackson view. Instances are created only through the staged
 * builder from(mapper).at(folder).forJobType(type).using(userManager). Errors inside execute are
 * logged rather than thrown.
 */
package biz.brarorex.pcng.service.ironbark;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserEmailAddress;
import biz.brarorex.pcng.domain.UserGroupLink;
import biz.brarorex.pcng.domain.ironbark.IronbarkEventModel;
import biz.brarorex.pcng.domain.ironbark.IronbarkModelType;
import biz.brarorex.pcng.service.UserManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.collect.ImmutableMap;
import com.papercut.server.lang.PrintJobType;

import java.io.File;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IronbarkExporterTask {

    private static final Logger logger = LoggerFactory.getLogger(IronbarkExporterTask.class);

    /**
     * Only these four job types have settings. For example, PRINT events go to print-events/, get
     * file names ending in .pje, and are wrapped under the JSON root name printJob.
     */
    static final Map<PrintJobType, IronbarkConstant> jobTypeWithViewsConstantMap = ImmutableMap.of(
            PrintJobType.PRINT, new IronbarkConstant(".pje", "print-events/", "printJob",
                    IronbarkModelType.PrintJob.class),
            PrintJobType.COPY, new IronbarkConstant(".cje", "copy-events/", "copyJob",
                    IronbarkModelType.CopyJob.class),
            PrintJobType.SCAN, new IronbarkConstant(".sje", "scan-events/", "scanJob",
                    IronbarkModelType.ScanJob.class),
            PrintJobType.FAX, new IronbarkConstant(".fje", "fax-events/", "faxJob",
                    IronbarkModelType.FaxJob.class)
    );

    final File ironbarkEventFolder;
    final String fileSuffix;
    ObjectWriter ironbarkEventWriter;
    private final UserManager userManager;

    /**
     * Produces an 18-character stamp: eight date digits, a literal T, then hours, minutes, seconds
     * and milliseconds in the server's default zone.
     */
    private final DateTimeFormatter df =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssSSS").withZone(ZoneId.systemDefault());

    private IronbarkExporterTask(final PrintJobType jobType, final File defaultIronbarkEventFolder,
                                 final ObjectMapper mapper, final UserManager userManager) {
        // The type's subfolder is resolved inside the given root folder.
        this.ironbarkEventFolder =
                new File(defaultIronbarkEventFolder, jobTypeWithViewsConstantMap.get(jobType).eventFolder);
        // The root name wraps the JSON object under that key, and the view selects which annotated
        // properties are written for this job type.
        this.ironbarkEventWriter =
                mapper.writer()
                        .withRootName(jobTypeWithViewsConstantMap.get(jobType).rootName)
                        .withView(jobTypeWithViewsConstantMap.get(jobType).ironbarkModelType);
        this.fileSuffix = jobTypeWithViewsConstantMap.get(jobType).suffix;
        this.userManager = userManager;
    }

    void execute(IronbarkEventModel ironbarkEventModel) {
        logger.debug("Exporting file to ironbark client for event : {}", ironbarkEventModel.getPrintJobType());
        try {
            // A missing folder is not created here; the event is logged and skipped.
            if (!ironbarkEventFolder.exists()) {
                logger.error("Ironbark client directory does not exists : {}", ironbarkEventFolder.getAbsolutePath());
                return;
            }

            // The name is the stamp, a dash, five random digits and the suffix, for example
            // <stamp>-04817.pje; the random digits separate events that share the same
            // millisecond.
            File printEventFile = new File(ironbarkEventFolder, df.format(ironbarkEventModel.getTime()) + "-" +
                    RandomStringUtils.randomNumeric(5) + fileSuffix);
            // The model is enriched in place after the file name is chosen and just before it is
            // serialized.
            ironbarkEventModel = updateUserModelAssociation(ironbarkEventModel);
            ironbarkEventWriter.writeValue(printEventFile, ironbarkEventModel);

            logger.debug("Exported ironbark event file at : {}", printEventFile.getAbsolutePath());
        } catch (Exception e) {
            // This catches any failure from the lookup, the enrichment or the write, and logs only
            // its message; that event is then not exported.
            logger.error("Could not export event json : {} ", e.getMessage());
        }
    }

    /**
     * Looks the user up by the name carried in the event and overwrites the event user's emails
     * and group membership with the stored values, then returns the same model object.
     */
    private IronbarkEventModel updateUserModelAssociation(IronbarkEventModel ironbarkEventModel) {
        User user = userManager.getUser(ironbarkEventModel.getUser().getName());
        List<String> emailAddresses = user.getEmailAddresses().stream()
                .map(UserEmailAddress::getEmailAddress)
                .collect(Collectors.toList());

        // The primary address is appended after the other addresses, so it always comes last, and
        // it is not checked for duplicates.
        String userPrimaryEmail = user.getEmail();
        if (userPrimaryEmail != null) {
            emailAddresses.add(userPrimaryEmail);
        }
        // Collects group display names in the order of the user's group links.
        List<String> groupMembership = user.getGroupLinks().stream()
                .map(UserGroupLink::getGroup)
                .map(Group::getDisplayName)
                .collect(Collectors.toList());

        ironbarkEventModel.getUser().setEmails(emailAddresses);
        ironbarkEventModel.getUser().setGroupMembership(groupMembership);
        return ironbarkEventModel;
    }

    // Staged builder: folder, then job type, then dependencies.
    public static IronbarkExporterTaskBuilder from(ObjectMapper mapper) {
        // Each lambda captures one argument and returns the next stage, so the constructor runs
        // only when using() supplies the UserManager.
        return ironbarkEventFolder -> jobType -> userManager ->
                new IronbarkExporterTask(jobType, ironbarkEventFolder, mapper, userManager);
    }

    /**
     * Every stage is a single-method interface, which lets the nested lambdas in from() implement
     * the whole chain.
     */
    interface IronbarkExporterTaskDependencyBuilder {
        IronbarkExporterTask using(UserManager userManager);
    }

    interface IronbarkExporterTaskJobTypeBuilder {
        IronbarkExporterTaskDependencyBuilder forJobType(PrintJobType jobType);
    }

    interface IronbarkExporterTaskBuilder {
        IronbarkExporterTaskJobTypeBuilder at(File ironbarkEventFolder);
    }
}
