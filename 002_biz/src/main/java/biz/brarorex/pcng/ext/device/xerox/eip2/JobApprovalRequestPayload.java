/*
 * Parses a device's XML job approval request into a job id, user, account, job type and estimation
 * details, and turns those into a list of JobDetails. The constructor does all the parsing: it
 * walks the root's child elements once and hands each one to a private parse method that walks
 * that element's own children. Results come back up as strings, pairs and the nested
 * EstimationDetails and PageSet holders. The outer fields are set only during construction and
 * have no setters, so an instance is read through its getters after that. convertToJobDetails
 * relies on construction having found both a job type and estimation details, since it switches on
 * the one and reads the other.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.util.tuple.Pair;

import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.ext.device.CopyJobDetails;
import com.papercut.server.lang.ext.device.FaxJobDetails;
import com.papercut.server.lang.ext.device.JobDetails;
import com.papercut.server.lang.ext.device.ScanJobDetails;
import com.papercut.server.lang.helper.XMLSerializer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Encapsulates the job approval request payload information, and handles
 * parsing the request payload
 */
public class JobApprovalRequestPayload {

    private static final Logger logger = LoggerFactory.getLogger(JobApprovalRequestPayload.class);

    /**
     * Set from the JobIdentifierString child; stays null if the request has no JobIdentifier
     * element.
     */
    private String _jobId;
    /**
     * Taken from the AcctInfo whose attribute name is XRX_USERID, and may be replaced by the
     * longer originating user name at the end of the constructor; null if no such AcctInfo
     * arrives.
     */
    private String _userName;
    /**
     * Taken from the AcctInfo whose attribute name is XRX_ACCTID, after XML unescaping; null if
     * that entry is absent.
     */
    private String _accountName;

    /**
     * Null when the request lacks a JobType element, and convertToJobDetails switches on this
     * value.
     */
    private XeroxJobType _jobType;

    /**
     * Built from whichever copy, print or scan estimation appears first under
     * JobEstimationDetails; null if the request has no JobEstimationDetails element.
     */
    private EstimationDetails _jobEstimationDetails;

    //
    // Public getters for the private fields
    //

    public String getJobId() {
        return _jobId;
    }

    public String getUserName() {
        return _userName;
    }

    public String getAccountName() {
        return _accountName;
    }

    public XeroxJobType getJobType() {
        return _jobType;
    }

    public EstimationDetails getJobEstimationDetails() {
        return _jobEstimationDetails;
    }

    @Override
    public String toString() {
        // Calls toString on the estimation details directly, so it relies on the request having
        // contained JobEstimationDetails; the string fields simply print as null when missing.
        return "Job Approval Request Payload: < "
                + "jobid = \"" + _jobId + "\" "
                + " user = \"" + _userName + "\" "
                + " account = \"" + _accountName + "\" "
                + " type = \"" + _jobType + "\" "
                + _jobEstimationDetails.toString() + ">";
    }

    /**
     * Produces JobDetails from the estimation, choosing their shape by job type. Copy jobs yield
     * up to two entries per page set, scan and fax jobs exactly one entry, and any type without a
     * case here, OTHER_JOB included, yields an empty list. The copies count held in the estimation
     * is not read here.
     */
    private List<JobDetails> convertEstimationToJobDetails(
            XeroxJobType jobType,
            EstimationDetails estimationDetails)
    {
        List<JobDetails> jobList = new ArrayList<JobDetails>();
        switch (jobType) {
        case COPY_JOB:
        {
            // We need to parse all the paper sizes
            boolean duplex = estimationDetails.isDuplex();

            List<PageSet> pageSets = estimationDetails.getPageSets();
            // Each page set is converted separately because each carries its own paper size and
            // colour split; an estimation with no page sets, such as one built from a scan
            // estimation, gives an empty list.
            for (PageSet pageSet: pageSets) {
                int widthMM = pageSet.getPaperWidthMM();
                int heightMM = pageSet.getPaperHeightMM();

                // The dimensions were rounded to whole millimetres by the PageSet setters, so
                // 21000 and 29700 hundredths arrive here as 210 and 297.
                PaperSizeEnum paperSize = PaperSizeEnum.findMatchingSize(
                        widthMM, heightMM);
                // Break into two parts: Mono and Colour
                if (pageSet.getNumColorPages() > 0) {
                    CopyJobDetails copyJob = new CopyJobDetails(
                            paperSize.toString(),
                            false,
                            duplex,
                            pageSet.getNumColorPages());
                    jobList.add(copyJob);
                }
                // Gray pages are whatever the total leaves after colour, e.g. a total of 5 with 2
                // colour gives a colour entry of 2 and a gray entry of 3; a set with 0 colour and
                // 0 total produces no entry.
                int grayPages = pageSet.getTotalPages() - pageSet.getNumColorPages();
                if (grayPages > 0) {
                    CopyJobDetails copyJob = new CopyJobDetails(
                            paperSize.toString(),
                            true,
                            duplex,
                            grayPages);
                    jobList.add(copyJob);
                }
            }
            break;
        }
        case SCAN_JOB:
        {
            // The scan destination is not part of the estimation details
            String destination = "destination";
            // For a scan estimation this total comes from NumberOfInputImages and is 0 when that
            // element was absent.
            int numPages = estimationDetails.getTotalPages();
            ScanJobDetails scanJob = new ScanJobDetails(destination, numPages);
            jobList.add(scanJob);
            break;
        }
        case FAX_JOB:
        {
            // Neither destination nor page count are available for fax jobs
            String destination = "destination";
            int numPages = 1;
            FaxJobDetails faxJob = new FaxJobDetails(destination, numPages);
            jobList.add(faxJob);
            break;
        }
        case OTHER_JOB:
            // Nothing is added, so callers get an empty list for this type.
            logger.debug("Cannot create job details for cost for OTHER job");
            break;
        }
        return jobList;
    }

    public List<JobDetails> convertToJobDetails() {
        // Applies the conversion to this payload's own parsed job type and estimation.
        return convertEstimationToJobDetails(_jobType, _jobEstimationDetails);
    }

    //
    // Nested helper classes
    //

    public static class PageSet {
        /**
         * Colour impressions for this media, read from numOfColorImpressionsThisMedia; 0 if that
         * element is absent.
         */
        private int _numColorPages;
        /**
         * Sum of the black-and-white and colour impression counts, set once parsing of the page
         * set finishes.
         */
        private int _totalPages;

        // paper size for the set
        private int _paperHeightMM;
        /**
         * Both dimensions are whole millimetres rounded from the request's hundredths; they stay 0
         * if the page set had no MediaCol.
         */
        private int _paperWidthMM;

        @Override
        public String toString() {
            return "PageSet: "
            + "color = " + _numColorPages + " "
            + "total = " + _totalPages + " "
            + "height = " + _paperHeightMM + " "
            + "width = " + _paperWidthMM;
        }

        public int getNumColorPages() {
            return _numColorPages;
        }

        public void setNumColorPages(int numColorPages) {
            this._numColorPages = numColorPages;
        }

        public int getTotalPages() {
            return _totalPages;
        }

        public void setTotalPages(int totalPages) {
            this._totalPages = totalPages;
        }

        public int getPaperHeightMM() {
            return _paperHeightMM;
        }

        public void setPaperHeightMM(double paperHeightMM) {
            // Math.round rounds halves upward, so 210.5 becomes 211 and 210.49 becomes 210.
            this._paperHeightMM = (int)Math.round(paperHeightMM);
        }

        public int getPaperWidthMM() {
            return _paperWidthMM;
        }

        public void setPaperWidthMM(double paperWidthMM) {
            // Same rounding as the height setter, e.g. 21000 hundredths divided by 100.0 gives
            // 210.0 and stores 210.
            this._paperWidthMM = (int)Math.round(paperWidthMM);
        }
    }

    /**
     * Holds the job estimation details.
     */
    public static class EstimationDetails {
        /**
         * Filled from NumberOfOutputImages for copy and print estimations or from
         * NumberOfInputImages for scan ones; 0 if neither element was present.
         */
        private int _totalPages;
        private int _copies= 1; // default to 1
        /**
         * True when the request reports at least one duplex sheet; one flag covers every page set.
         */
        private boolean _duplex;
        /**
         * Page sets in document order; getPageSets returns this same list, and setPageSets
         * replaces the reference outright.
         */
        private List<PageSet> _pageSets = new ArrayList<PageSet>();

        @Override
        public String toString() {
            StringBuilder str = new StringBuilder();
            str.append("Estimation details: ");
            str.append("pages = ");
            str.append(_totalPages);
            str.append(" ");
            str.append("copies = ");
            str.append(_copies);
            str.append(" ");
            str.append("duplex = ");
            str.append(_duplex);
            str.append(" ");
            str.append("pagesets: ");
            // Page set strings are appended with no separator between them.
            for (PageSet page: _pageSets) {
                str.append(page.toString());
            }
            return str.toString();
        }

        public int getTotalPages() {
            return _totalPages;
        }

        public void addPageSet(PageSet pageSet) {
            _pageSets.add(pageSet);
        }

        public void setTotalPages(int totalPages) {
            this._totalPages = totalPages;
        }

        public int getCopies() {
            return _copies;
        }

        public void setCopies(int copies) {
            this._copies = copies;
        }

        public boolean isDuplex() {
            return _duplex;
        }

        public void setDuplex(boolean duplex) {
            this._duplex = duplex;
        }

        public List<PageSet> getPageSets() {
            return _pageSets;
        }

        public void setPageSets(List<PageSet> pageSets) {
            this._pageSets = pageSets;
        }
    }

    /**
     * All parsing happens here, and there is no later parse step. A parse failure, a wrong root
     * tag or an error in the nested parsers surfaces as XeroxParseException. An unrecognised child
     * element is ignored rather than rejected.
     */
    public JobApprovalRequestPayload(
            String xmlRequest) throws XeroxParseException
    {
        Document doc;
        try {
            doc = XMLSerializer.parseXML(xmlRequest);

            // The debug dump sits inside the same try, so a failure while writing it is also
            // reported as a parse failure.
            logger.debug("document = {}", XMLSerializer.documentToString(doc));
        } catch (Exception e) {
            throw new XeroxParseException("Unable to parse job approval request: " + e.getMessage(), e);
        }

        Element root = doc.getDocumentElement();
        // Starts empty rather than null so the startsWith check after the loop still works when
        // the request has no JobOriginatingUserName.
        String originatingUserName = "";

        // Compares the qualified tag name, prefix included, ignoring case, so a request that binds
        // the namespace to a different prefix fails this check.
        if (!"eipjoblimits:JobApprovalRequestPayload".equalsIgnoreCase(root.getTagName())) {
            String msg = "Received a job limits request from the Xerox that"
                + " was not valid: "
                + root.getTagName();
            throw new XeroxParseException(msg);
        }

        NodeList children = root.getChildNodes();
        // Children are handled in document order and each recognised element overwrites its field,
        // so a repeated element leaves its last value in place.
        for (int i = 0; i < children.getLength(); i++) {
            Node childNode = children.item(i);
            if (childNode instanceof Element) {
                Element childElement = (Element)childNode;
                String fieldName = childElement.getTagName();

                if ("eipjobmodel:JobIdentifier".equalsIgnoreCase(fieldName)) {
                    _jobId = parseJobIdentifier(childElement);
                }
                else if ("eipjoblimits:AcctInfo".equalsIgnoreCase(fieldName)) {
                    Pair<String,String> acctInfo = parseAcctInfo(childElement);
                    String name = acctInfo.get0();
                    // Decodes XML entities still present in the text after DOM parsing, so a value
                    // whose text reads a&amp;b becomes a&b.
                    String value = StringEscapeUtils.unescapeXml(acctInfo.get1());
                    // AcctInfo entries with any other attribute name, or with no AcctAttrName at
                    // all, change nothing.
                    if ("XRX_ACCTID".equalsIgnoreCase(name)) {
                        _accountName = value;
                    }
                    else if ("XRX_USERID".equalsIgnoreCase(name)) {
                        _userName = value;
                    }
                } else if ("eipjobmodel:JobType".equalsIgnoreCase(fieldName)) {
                    _jobType = parseJobType(childElement);
                }
                else if ("eipjoblimits:JobEstimationDetails".equalsIgnoreCase(fieldName)) {
                    _jobEstimationDetails = parseJobEstimationDetails(childElement);
                }
                else if ("eipjobmodel:JobOriginatingUserName".equalsIgnoreCase(fieldName)) {
                    // Held locally because it matters only for the override check after the loop.
                    originatingUserName = childElement.getTextContent();
                }
            }
        }

        // The account user name is replaced only when the originating name extends it. For
        // example, user testuser with originating testuser2 gives testuser2, while equal names (as
        // in main) or an unrelated name leave testuser. The prefix test is case-sensitive, unlike
        // the tag matching.
        if (_userName != null && originatingUserName.startsWith(_userName) && originatingUserName.length() > _userName.length()) {
            logger.info("Originating username supplied. Overriding accounting username {} with originating username {}", _userName, originatingUserName);
            _userName = originatingUserName;
        }
    }

    /**
     * Returns the details from the first copy, print or scan estimation child and ignores any
     * after it. The unprefixed JobEstimationType element is skipped because the estimation
     * element's own tag already tells which parser applies. Having none of the three throws.
     */
    private EstimationDetails parseJobEstimationDetails(Element root)
            throws XeroxParseException
    {
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node childNode = children.item(i);
            if (childNode instanceof Element) {
                Element childElement = (Element)childNode;
                String fieldName = childElement.getTagName();

                if ("JobEstimationType".equalsIgnoreCase(fieldName)) {
                    logger.debug("Received job estimation type");
                    continue;
                }
                if ("eipjoblimits:CopyJobEstimation".equalsIgnoreCase(fieldName) ||
                		"eipjoblimits:PrintJobEstimation".equalsIgnoreCase(fieldName)) {
                    return parseCopyJobEstimationDetails(childElement);
                }
                if ("eipjoblimits:ScanJobEstimation".equalsIgnoreCase(fieldName)) {
                    return parseScanJobEstimationDetails(childElement);
                }
            }
        }
        throw new XeroxParseException("unable to find copy job estimation");
    }

    /**
     * Reads only NumberOfInputImages into the total pages, so copies stay at 1, duplex stays false
     * and the page set list stays empty. The tag check repeats the caller's.
     */
    private EstimationDetails parseScanJobEstimationDetails(Element root)
            throws XeroxParseException
    {
        if (!"eipjoblimits:ScanJobEstimation".equalsIgnoreCase(root.getTagName())) {
            throw new XeroxParseException("missing scan job estimation");
        }
        EstimationDetails details = new EstimationDetails();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node childNode = children.item(i);
            if (childNode instanceof Element) {
                Element childElement = (Element)childNode;
                String fieldName = childElement.getTagName();
                if ("eipjoblimits:NumberOfInputImages".equalsIgnoreCase(fieldName)) {
                    String numStr = childElement.getTextContent();
                    try {
                        // parseInt rejects surrounding whitespace as well as letters, so the
                        // element's text must be bare digits or the whole request fails.
                        details.setTotalPages(Integer.parseInt(numStr));
                    }
                    catch (Exception e) {
                        throw
                        new XeroxParseException("Could not parse total pages for scan job");
                    }
                }
            }
        }
        return details;
    }

    /**
     * Print estimations share this parser with copy estimations and yield the same
     * EstimationDetails shape. Elements such as NumberOfOutputSheets, NumberOfSimplexSheets and
     * Finishings are ignored.
     */
    private EstimationDetails parseCopyJobEstimationDetails(Element root)
            throws XeroxParseException
    {
        if (!"eipjoblimits:CopyJobEstimation".equalsIgnoreCase(root.getTagName()) &&
        		!"eipjoblimits:PrintJobEstimation".equalsIgnoreCase(root.getTagName())) {
            throw new XeroxParseException("missing copy/print job estimation");
        }
        EstimationDetails details = new EstimationDetails();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node childNode = children.item(i);
            if (childNode instanceof Element) {
                Element childElement = (Element)childNode;
                String fieldName = childElement.getTagName();
                if ("eipjobmodel:Copies".equalsIgnoreCase(fieldName)) {
                    String copiesStr = childElement.getTextContent();
                    try {
                        details.setCopies(Integer.parseInt(copiesStr));
                    }
                    catch (Exception e) {
                        throw
                        new XeroxParseException("Could not parse copies");
                    }
                }
                else if ("eipjoblimits:NumberOfOutputImages".equalsIgnoreCase(fieldName)) {
                    String numStr = childElement.getTextContent();
                    try {
                        details.setTotalPages(Integer.parseInt(numStr));
                    }
                    catch (Exception e) {
                        throw
                        new XeroxParseException("Could not parse total pages");
                    }
                }
                else if ("eipjoblimits:NumberOfDuplexSheets".equalsIgnoreCase(fieldName)) {
                    String numStr = childElement.getTextContent();
                    try {
                        int numDuplex = Integer.parseInt(numStr);
                        // Only whether any duplex sheet exists is kept: 0 gives false, 3 gives
                        // true, and a negative count also gives false.
                        details.setDuplex(numDuplex > 0);
                    }
                    catch (Exception e) {
                        throw
                        new XeroxParseException("Could not parse duplex");
                    }
                }
                else if ("eipjoblimits:PageSet".equalsIgnoreCase(fieldName)) {
                    // Each PageSet is appended in document order, so a request with several media
                    // produces several page sets.
                    details.addPageSet(parsePageSet(childElement));
                }
            }
        }
        return details;
    }

    /**
     * Builds one PageSet from its impression counts and media dimensions. The black-and-white
     * count lives in a local because PageSet stores only colour and total, and black-and-white is
     * later recovered as total minus colour. Absent counts stay 0, and a page set without MediaCol
     * keeps 0 by 0 millimetres.
     */
    private PageSet parsePageSet(Element root)
            throws XeroxParseException
    {
        PageSet pageSet = new PageSet();
        int numBWPages = 0;
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node childNode = children.item(i);
            if (childNode instanceof Element) {
                Element childElement = (Element)childNode;
                String fieldName = childElement.getTagName();
                if ("eipjoblimits:numOfBWImpressionsThisMedia".equalsIgnoreCase(fieldName)) {
                    String numStr = childElement.getTextContent();
                    try {
                        numBWPages = Integer.parseInt(numStr);
                    }
                    catch (Exception e) {
                        throw
                        new XeroxParseException("Could not parse number of BW impressions");
                    }
                }
                else if ("eipjoblimits:numOfColorImpressionsThisMedia".equalsIgnoreCase(fieldName)) {
                    String numStr = childElement.getTextContent();
                    try {
                        pageSet.setNumColorPages(Integer.parseInt(numStr));
                    }
                    catch (Exception e) {
                        throw
                        new XeroxParseException("Could not parse number of BW impressions");
                    }
                }
                else if ("eipjobmodel:MediaCol".equalsIgnoreCase(fieldName)) {
                    // dimensions are given in hundredths of a millimetre
                    Pair<Integer,Integer> dimensions = parseMediaCol(childElement);
                    // Dividing by 100.0 keeps the fraction for the setter to round, e.g. 21000
                    // becomes 210.0 and 29700 becomes 297.0.
                    pageSet.setPaperWidthMM(dimensions.get0() / 100.0);
                    pageSet.setPaperHeightMM(dimensions.get1() / 100.0);
                }
            }
        }

        // The total is computed after the loop, so the order of the count elements inside PageSet
        // does not matter; e.g. 1 black-and-white and 0 colour gives a total of 1.
        pageSet.setTotalPages(numBWPages + pageSet.getNumColorPages());
        return pageSet;
    }

    /**
     * Returns the dimensions from the first MediaSize child and ignores MediaType, MediaColor and
     * FeedOrientation; with no MediaSize it throws, which aborts the whole request.
     */
    private Pair<Integer,Integer> parseMediaCol(Element root)
            throws XeroxParseException
    {
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node childNode = children.item(i);
            if (childNode instanceof Element) {
                Element childElement = (Element)childNode;
                String fieldName = childElement.getTagName();
                if ("eipjobmodel:MediaSize".equalsIgnoreCase(fieldName)) {
                    return parseMediaSize(childElement);
                }
            }
        }

        throw new XeroxParseException("failed to get media size");
    }

    /**
     * Returns width then height in the request's hundredths of a millimetre. These parseInt calls
     * are not wrapped, so non-numeric text escapes as an unchecked NumberFormatException rather
     * than XeroxParseException.
     */
    private Pair<Integer,Integer> parseMediaSize(Element root)
            throws XeroxParseException
    {
        int width = 0;
        int height = 0;
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node childNode = children.item(i);
            if (childNode instanceof Element) {
                Element childElement = (Element)childNode;
                String fieldName = childElement.getTagName();
                if ("eipjobmodel:XDimension".equalsIgnoreCase(fieldName)) {
                    width = Integer.parseInt(childElement.getTextContent());
                }
                else if ("eipjobmodel:YDimension".equalsIgnoreCase(fieldName)) {
                    height = Integer.parseInt(childElement.getTextContent());
                }
            }
        }
        // A zero, whether given or left by a missing dimension element, is rejected; negative
        // values pass through.
        if (width == 0 || height == 0) {
            throw new XeroxParseException("failed to get page dimensions");
        }
        return Pair.from(width,height);
    }

    private XeroxJobType parseJobType(Element root) {
        // The full element text, including any whitespace around it, is passed to convert.
        return XeroxJobType.convert(root.getTextContent());
    }

    /**
     * Returns the name then the value. Either is an empty string when its element is missing, and
     * a repeated element keeps the last text.
     */
    private Pair<String,String> parseAcctInfo(Element root)
    {
        String key = "";
        String value = "";
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node childNode = children.item(i);
            if (childNode instanceof Element) {
                Element childElement = (Element)childNode;
                String fieldName = childElement.getTagName();
                if ("eipjoblimits:AcctAttrName".equalsIgnoreCase(fieldName)) {
                    key = childElement.getTextContent();
                }
                else if ("eipjoblimits:AcctAttrValue".equalsIgnoreCase(fieldName)) {
                    value = childElement.getTextContent();
                }
            }
        }
        return Pair.from(key,value);
    }

    /**
     * Returns the first JobIdentifierString's text. The JobIdentifierType check runs only if that
     * element comes before the string, so a string listed first is returned unchecked; a type
     * other than JobId, compared ignoring case, throws.
     */
    private String parseJobIdentifier(Element root)
            throws XeroxParseException
    {
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node childNode = children.item(i);
            if (childNode instanceof Element) {
                Element childElement = (Element)childNode;
                String fieldName = childElement.getTagName();
                if ("eipjobmodel:JobIdentifierType".equalsIgnoreCase(fieldName)) {
                    if (!"JobId".equalsIgnoreCase(childElement.getTextContent())) {
                        throw new XeroxParseException("Missing JobId");
                    }
                }
                else if ("eipjobmodel:JobIdentifierString".equalsIgnoreCase(fieldName)) {
                    return childElement.getTextContent();
                }
            }
        }
        // Reached when no JobIdentifierString child exists, whether or not a type element was
        // present.
        throw new XeroxParseException("Missing JobIdentifierString");
    }

    // A test for this class
    static void main(String argv[]) {
        System.out.println("Testing the job approval request payload parsing");
        // The sample describes one copy of one black-and-white impression on 210 by 297 mm media
        // with no duplex sheets, under account 3004 and user testuser.
        String xml =
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<eipjoblimits:JobApprovalRequestPayload xmlns:eipjoblimits=\"http://www.xerox.com/webservices/JobLimitsDeviceClient/1\" xmlns:eipjobmodel=\"http://schemas.xerox.com/enterprise/eipjobmodel/1\">\n" +
                "<eipjoblimits:schemaVersion>\n" +
                "    <MajorVersion>1</MajorVersion>\n" +
                "    <MinorVersion>1</MinorVersion>\n" +
                "    <Revision>5</Revision>\n" +
                "</eipjoblimits:schemaVersion>\n" +
                "<eipjobmodel:JobIdentifier>\n" +
                "    <eipjobmodel:JobIdentifierType>JobId</eipjobmodel:JobIdentifierType>\n" +
                "    <eipjobmodel:JobIdentifierString>job:73</eipjobmodel:JobIdentifierString>\n" +
                "</eipjobmodel:JobIdentifier>\n" +
                "<eipjoblimits:AcctInfo>\n" +
                "    <eipjoblimits:AcctAttrName>XRX_ACCTID</eipjoblimits:AcctAttrName>\n" +
                "    <eipjoblimits:AcctAttrValue>3004</eipjoblimits:AcctAttrValue>\n" +
                "</eipjoblimits:AcctInfo>\n" +
                "<eipjoblimits:AcctInfo>\n" +
                "    <eipjoblimits:AcctAttrName>XRX_USERID</eipjoblimits:AcctAttrName>\n" +
                "    <eipjoblimits:AcctAttrValue>testuser</eipjoblimits:AcctAttrValue>\n" +
                "</eipjoblimits:AcctInfo>\n" +
                "<eipjobmodel:JobOriginatingUserName>testuser</eipjobmodel:JobOriginatingUserName>\n" +
                "<eipjobmodel:JobType>Copy</eipjobmodel:JobType>\n" +
                "<eipjoblimits:JobEstimationDetails>\n" +
                "    <JobEstimationType>CopyJobEstimation</JobEstimationType>\n" +
                "    <eipjoblimits:CopyJobEstimation>\n" +
                "        <eipjobmodel:Copies>1</eipjobmodel:Copies>\n" +
                "        <eipjoblimits:NumberOfOutputImages>1</eipjoblimits:NumberOfOutputImages>\n" +
                "        <eipjoblimits:NumberOfOutputSheets>1</eipjoblimits:NumberOfOutputSheets>\n" +
                "        <eipjoblimits:NumberOfSimplexSheets>1</eipjoblimits:NumberOfSimplexSheets>\n" +
                "        <eipjoblimits:NumberOfDuplexSheets>0</eipjoblimits:NumberOfDuplexSheets>\n" +
                "        <eipjobmodel:Finishings>\n" +
                "            <eipjobmodel:StapleFinishing>None</eipjobmodel:StapleFinishing>\n" +
                "            <eipjobmodel:PunchFinishing>None</eipjobmodel:PunchFinishing>\n" +
                "            <eipjobmodel:FoldFinishing>None</eipjobmodel:FoldFinishing>\n" +
                "        </eipjobmodel:Finishings>\n" +
                "        <eipjoblimits:PageSet>\n" +
                "            <eipjoblimits:SheetCount>1</eipjoblimits:SheetCount>\n" +
                "            <eipjoblimits:numOfBWImpressionsThisMedia>1</eipjoblimits:numOfBWImpressionsThisMedia>\n" +
                "            <eipjoblimits:numOfColorImpressionsThisMedia>0</eipjoblimits:numOfColorImpressionsThisMedia>\n" +
                "            <eipjoblimits:numOfT3Level1ImpressionsThisMedia>0</eipjoblimits:numOfT3Level1ImpressionsThisMedia>\n" +
                "            <eipjoblimits:numOfT3Level2ImpressionsThisMedia>0</eipjoblimits:numOfT3Level2ImpressionsThisMedia>\n" +
                "            <eipjoblimits:numOfT3Level3ImpressionsThisMedia>0</eipjoblimits:numOfT3Level3ImpressionsThisMedia>\n" +
                "            <eipjoblimits:numOfT2Level1ImpressionsThisMedia>0</eipjoblimits:numOfT2Level1ImpressionsThisMedia>\n" +
                "            <eipjoblimits:numOfT2Level2ImpressionsThisMedia>0</eipjoblimits:numOfT2Level2ImpressionsThisMedia>\n" +
                "            <eipjobmodel:MediaCol>\n" +
                "                <eipjobmodel:MediaType>Stationery</eipjobmodel:MediaType>\n" +
                "                <eipjobmodel:MediaColor>White</eipjobmodel:MediaColor>\n" +
                "                <eipjobmodel:MediaSize>\n" +
                "                    <eipjobmodel:XDimension>21000</eipjobmodel:XDimension>\n" +
                "                    <eipjobmodel:YDimension>29700</eipjobmodel:YDimension>\n" +
                "                </eipjobmodel:MediaSize>\n" +
                "                <eipjobmodel:FeedOrientation>ShortEdgeFirst</eipjobmodel:FeedOrientation>\n" +
                "            </eipjobmodel:MediaCol>\n" +
                "        </eipjoblimits:PageSet>\n" +
                "    </eipjoblimits:CopyJobEstimation>\n" +
                "</eipjoblimits:JobEstimationDetails>\n" +
                "</eipjoblimits:JobApprovalRequestPayload>\n";
        // Only parsing and toString are exercised here, and convertToJobDetails is not called. The
        // originating name equals the user id, so no override happens and the printed user stays
        // testuser.
        try {
            JobApprovalRequestPayload payload = new JobApprovalRequestPayload(xml);
            System.out.println("Parsed the job approval request payload");
            System.out.print(payload);
        }
        catch (XeroxParseException exception) {
            // Parse failures are printed rather than rethrown, while unchecked exceptions such as
            // a NumberFormatException from the media size still propagate.
            System.out.println("Got an exception when parsing the test xml: " + exception);
        }

    }
}
