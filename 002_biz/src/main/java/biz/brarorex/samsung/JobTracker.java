/*
 * Connects a quota provider to the device's quota manager, watches the job queue, and then keeps
 * the calling thread in a maintenance loop that runs about once a minute. For each quota request,
 * the provider builds a context. Its connect step picks one of three session kinds, based on the
 * user's authorities, the job type and the device session's tracking settings: one grants
 * everything, one grants nothing, and one adds and cancels pages on a device-session transaction
 * and settles them at disconnect. The queue observer attaches logging observers to the joblets of
 * each new job. The maintenance loop cancels print and copy jobs that stay blocked longer than a
 * configured number of minutes, and setDeleteBlockedJobsNow can force this at once.
 */
package biz.brarorex.samsung;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.samsung.util.BooleanReference;
import biz.brarorex.samsung.util.Message;
import biz.brarorex.samsung.util.OsgiMustHaveResource;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.OsgiServiceRegistration;
import biz.brarorex.samsung.util.Resource;
import biz.brarorex.samsung.util.Resources;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.xoaframework.audit.job.JobLogType;
import net.xoaframework.dci.accountingbasics.CountableItem;
import net.xoaframework.dci.accountingbasics.CountableItemCapability;
import net.xoaframework.dci.accountingbasics.CountableItemCapabilityBase;
import net.xoaframework.dci.accountingbasics.CountableItemTemplate;
import net.xoaframework.dci.attributebasics.AttributeChangeEv;
import net.xoaframework.dci.events.Event;
import net.xoaframework.dci.events.Observable;
import net.xoaframework.dci.events.ObservationInfo;
import net.xoaframework.dci.events.Observer;
import net.xoaframework.dci.fax.FaxSendCountImagesSent;
import net.xoaframework.dci.fax.FaxSendCountImagesSentCapability;
import net.xoaframework.dci.fax.faxmodem.FaxRemoteStationDescription;
import net.xoaframework.dci.fax.faxsending.FaxSendAttribute;
import net.xoaframework.dci.fax.faxsending.FaxSendJoblet;
import net.xoaframework.dci.jobs.active.ConnectorManager;
import net.xoaframework.dci.jobs.active.Job;
import net.xoaframework.dci.jobs.active.JobOrdSet;
import net.xoaframework.dci.jobs.active.JobletManager;
import net.xoaframework.dci.jobs.active.JobletManagerStateChangeEv;
import net.xoaframework.dci.jobs.active.JobletStateChangeEv;
import net.xoaframework.dci.jobs.active.NodeManager;
import net.xoaframework.dci.jobs.attributes.JobletAttribute;
import net.xoaframework.dci.jobs.graph.ConnectorNode;
import net.xoaframework.dci.jobs.graph.JobGraphNode;
import net.xoaframework.dci.jobs.graph.JobletNode;
import net.xoaframework.dci.jobs.parameters.JobParameter;
import net.xoaframework.dci.jobs.quotas.QuotaAllocationByDemand;
import net.xoaframework.dci.jobs.quotas.QuotaAllocationByPartialRequest;
import net.xoaframework.dci.jobs.quotas.QuotaAllocationByRequest;
import net.xoaframework.dci.jobs.quotas.QuotaAllocationResult;
import net.xoaframework.dci.jobs.quotas.QuotaContext;
import net.xoaframework.dci.jobs.quotas.QuotaRequestCounts;
import net.xoaframework.dci.jobs.quotas.QuotaRequestResults;
import net.xoaframework.dci.jobs.quotas.QuotaSession;
import net.xoaframework.dci.jobs.state.JobletDoneState;
import net.xoaframework.dci.jobs.state.JobletManagerInProgressState;
import net.xoaframework.dci.print.PrintCountImpressionsPrinted;
import net.xoaframework.dci.print.PrintCountImpressionsPrintedCapability;
import net.xoaframework.dci.print.printing.PrintJoblet;
import net.xoaframework.dci.queue.Queue;
import net.xoaframework.dci.queue.QueueJobCreatedEv;
import net.xoaframework.dci.scan.scanning.ScanJoblet;
import net.xoaframework.documentcreation.composing.ComposeJoblet;
import net.xoaframework.documentcreation.storing.StoreCountImpressionsStored;
import net.xoaframework.documentcreation.storing.StoreCountImpressionsStoredCapability;
import net.xoaframework.documentcreation.storing.StoredImageAccountingCharacteristicValuesTagsCreator;
import net.xoaframework.documentcreation.storing.StoredImageAccountingCharacteristicsCapability;
import net.xoaframework.ext.composer.CommonComposerAttribute;
import net.xoaframework.mfptypes.SimplePlex;
import net.xoaframework.mfptypes.images.ImageAccountingCharacteristic;
import net.xoaframework.mfptypes.images.ImageAccountingCharacteristicValuesTagsCreator;
import net.xoaframework.mfptypes.images.ImageAccountingCharacteristicsCapability;
import net.xoaframework.mfptypes.images.ImageOnMediaAccountingCharacteristicValuesTagsCreator;
import net.xoaframework.mfptypes.images.ImageOnMediaAccountingCharacteristicsCapability;
import net.xoaframework.mfptypes.media.MediaBaseCharacteristic;
import net.xoaframework.quotas.QuotaContextProvider;
import net.xoaframework.quotas.QuotaJobType;
import net.xoaframework.quotas.QuotaManager;
import net.xoaframework.types.CommonFailureEx;
import net.xoaframework.types.UniversalSizeValue;
import net.xoaframework.types.collections.XOAOrderedSet;
import net.xoaframework.types.support.DynamicEnum;
import net.xoaframework.types.support.StructuredDataType;
import net.xoaframework.types.support.ValueMap;
import net.xoaframework.types.support.ValueTag;
import net.xoaframework.ui.local.definition.eventmanager.EventManager;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.springframework.security.Authentication;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.userdetails.User;

/**
 * Apart from the blocked-job countdown, the class keeps no state of its own per instance. The
 * immediate-deletion flag and its lock are static, so a call to setDeleteBlockedJobsNow reaches
 * whichever instance is looping in run.
 */
public class JobTracker { 

    /**
     * The top-level code and every nested and local class use this logger, including the static
     * helpers GetPriceLine and DumpFields.
     */
    private static final Logger logger = Logger.getLogger(JobTracker.class);

    /**
     * The run loop waits on this monitor between checks, and setDeleteBlockedJobsNow notifies it
     * to end the wait early. Both sides hold the monitor while calling wait and notify, as Java
     * requires.
     */
    private static final Object waitLock = new Object();
    /**
     * Marks a request to delete blocked jobs immediately. setDeleteBlockedJobsNow sets it to true;
     * run reads it before and after each wait and clears it once it has acted on it.
     */
    private static boolean deleteBlockedJobsNow = false;
    /**
     * Counts down, in loop passes of about a minute each, until blocked print and copy jobs are
     * cancelled. A value of -1 means idle: no blocked job has been seen. It is loaded with the
     * configured minutes when a blocked job first appears, forced to 0 by an immediate-deletion
     * request, and reset to -1 when nothing is blocked or after a cancellation.
     */
    private int deleteBlockedJobsMinsCount = -1;

	/**
	 * Registers an observer on an observable and logs any CommonFailureEx instead of throwing it.
	 * This way a failed registration inside an event handler does not stop the handler from
	 * setting up its other observers.
	 */
	void safeObserve(Observable observable, SafeObserver observer) {
		try {
			observable.observe(new ObservationInfo(observer, false));
		} catch (CommonFailureEx ex) {
			logger.error(ex, ex);
		}
	}

    /**
     * Sets up the provider, the queue observer and the application-instance lookup, then loops
     * indefinitely; only an exception leaves the loop. Any Throwable, including an
     * InterruptedException from the wait, is caught and logged. The finally block then releases
     * every held resource, and the method returns.
     */
    @SuppressWarnings("unchecked")
    public void run(final BundleContext bundleContext) throws InterruptedException {
        // Collects every service lookup and registration made below, so the finally block can
        // release them all in one call, however far setup got before failing.
        final Resources _allResources = new Resources();
        try {
            logger.debug("copy tracking start");

            // The value returned by add is used as the service itself, so each resource is
            // obtained and recorded in one step.
            final QuotaManager _quotaMgr = _allResources.add(new OsgiMustHaveResource<QuotaManager>(bundleContext, QuotaManager.class));
            final EventManager eventManager =_allResources.add(new OsgiMustHaveResource<EventManager>(bundleContext, EventManager.class));

            // Each call to getQuotaContext returns a new context that holds only the
            // authentication and the job type. The decision about what to grant is made later,
            // when connect is called on that context.
            final QuotaContextProvider _quotaContextProvider = new QuotaContextProvider() {
                public Map<QuotaManager.QuotaUI, String> getSettingPage() {
                    // No settings page
                    return null;
                }
                // The same name is passed to setCurrentQuotaContextProvider after registration.
                // Changing this string therefore changes which provider the manager is told to
                // use.
                public String getProviderName() {
                    return "PaperCut";
                }

                // Runs once for each job the quota manager asks about. The debug logging is
                // guarded, so the messages are built only when debug is enabled.
                public QuotaContext getQuotaContext(
                        final Authentication authentication,
                        final QuotaJobType quotaJobType)
                {
                    if(logger.isDebugEnabled()) {
                        logger.debug("getQuotaContext: " + quotaJobType);
                        logger.debug("-- authentication=" + authentication);
                    }

                    // Context for a single request. It carries the authentication and job type
                    // into connect, and its identity also serves as the job id under which all
                    // page charges of the resulting session are recorded.
                    class MyQuotaContext extends BaseComponent implements QuotaContext, Serializable {
                        private static final long serialVersionUID = 1L;

                        private final Authentication _authentication;
                        private final QuotaJobType _quotaJobType;
                        
                        MyQuotaContext(final Authentication authentication, final QuotaJobType quotaJobType) {
                            _authentication = authentication;
                            _quotaJobType = quotaJobType;

                            // The context's identity is logged here; connect turns the same
                            // identity into the job id.
                            logger.debug("new quota context. quotaContextId: [" + identity() + "]");
                        }

                        /**
                         * Chooses and builds the quota session. The checks run in a fixed order.
                         * First, a local admin user or an admin-setting authority gets a session
                         * that grants everything. Otherwise, the transaction is looked up from the
                         * authorities, and the job type selects the copy/print, send, fax or
                         * fallback branch. Any Throwable during this decision yields a session
                         * that denies everything, and the finally block releases the per-connect
                         * resources on every path.
                         */
                        @Override
                        public QuotaSession connect() throws CommonFailureEx {
							// The same job key is used for the zero-page registration when a
							// tracked session starts, for every page add and cancel, and for
							// completeJob at disconnect. It must therefore stay the same string
							// throughout.
							final String jobId = identity().toString();
							// Base for sessions that charge nothing. disconnect and reset do
							// nothing, and demand and partial allocation return null. Subclasses
							// supply allocateByRequest, which alone decides the outcome.
							abstract class NoTxnQuotaSession
									extends BaseComponent
									implements QuotaSession
							{
								/**
								 * Declares the union of what the copy, scan and fax transaction
								 * sessions ask for. These are print impressions keyed by media
								 * size, plex and colour; stored impressions keyed by colour; and
								 * fax images keyed by colour.
								 */
								public CountableItemTemplate itemsOfInterest() {
									logger.debug(getClass().getSimpleName() + " - itemsOfInterest");

                                    ArrayList<CountableItemCapabilityBase> allowedValues = new ArrayList<CountableItemCapabilityBase>();

									// Just replicate the print quota session capabilities
                                    ImageOnMediaAccountingCharacteristicValuesTagsCreator imageCharacteristicsCreator = new ImageOnMediaAccountingCharacteristicValuesTagsCreator();
                                    imageCharacteristicsCreator.add(MediaBaseCharacteristic.MEDIA_SIZE_CHAR);
                                    imageCharacteristicsCreator.add(ImageAccountingCharacteristic.IMAGE_PLEX_USED_CHAR);
                                    imageCharacteristicsCreator.add(ImageAccountingCharacteristic.IMAGE_COLOR_USED_CHAR);
                                    allowedValues.add(
                                    		new PrintCountImpressionsPrintedCapability(
                                    				new ImageOnMediaAccountingCharacteristicsCapability(imageCharacteristicsCreator.capture())));

									// Just replicate the scan quota session capabilities
                                    StoredImageAccountingCharacteristicValuesTagsCreator scanImageCharacteristicsCreator = new StoredImageAccountingCharacteristicValuesTagsCreator();
                                    scanImageCharacteristicsCreator.add(ImageAccountingCharacteristic.IMAGE_COLOR_USED_CHAR);
                                    allowedValues.add(
                                    		new StoreCountImpressionsStoredCapability(
                                    				new StoredImageAccountingCharacteristicsCapability(scanImageCharacteristicsCreator.capture())));

									// Just replicate the fax quota session capabilities
                                    ImageAccountingCharacteristicValuesTagsCreator faxImageCharacteristicsCreator = new ImageAccountingCharacteristicValuesTagsCreator();
                                    faxImageCharacteristicsCreator.add(ImageAccountingCharacteristic.IMAGE_COLOR_USED_CHAR);
                                    allowedValues.add(
                                    		new FaxSendCountImagesSentCapability(
                                    				new ImageAccountingCharacteristicsCapability(faxImageCharacteristicsCreator.capture())));

									return new CountableItemTemplate(new CountableItemCapability(allowedValues));
								}
								
								public void disconnect() throws CommonFailureEx { /*nothing*/ }
								public void reset() throws CommonFailureEx { /*nothing*/ }

								public QuotaAllocationByDemand allocateByDemand(
										CountableItem expectedItems)
												throws CommonFailureEx
								{ return null; }

								public QuotaAllocationByPartialRequest allocateByPartialRequest(
										CountableItem expectedItems,
										CountableItemCapability unknownCharacteristics)
												throws CommonFailureEx
								{ return null; }  
							}
							
							// Base for sessions that charge pages to a device-session transaction.
							// Every allocation it creates is kept in _requests, so confirm can
							// spread counts across them and disconnect can cancel whatever was
							// never confirmed. Subclasses fix the job type and the items of
							// interest, and choose the allocation class that handles a requested
							// item.
							abstract class TxnQuotaSession
									extends BaseComponent
									implements QuotaSession
							{
								TxnQuotaSession(final DeviceSession.TxnWrapper ourTxn) {
									_quotaTxn = ourTxn;
								}
								
								public abstract CountableItemTemplate itemsOfInterest();
								
								/**
								 * Passed to the transaction at disconnect, so the job is completed
								 * under the correct job kind.
								 */
								abstract ServerConnection.JobType getJobType();
								
								/**
								 * The transaction that receives page adds and cancels. Every
								 * allocation of this session uses this same transaction.
								 */
								final DeviceSession.TxnWrapper _quotaTxn;
								/**
								 * Gives the local allocation classes, declared inside the
								 * anonymous subclasses, an explicit enclosing instance. They need
								 * it to call the inner base constructor with
								 * _quotaSession.super(manager).
								 */
								final TxnQuotaSession _quotaSession = this;
								
								/**
								 * Holds allocations in the order they were created; confirm walks
								 * the list from the oldest. Only allocateByRequest adds to it, and
								 * only disconnect clears it.
								 */
								final List <BaseQuotaAllocationByRequest> _requests = new LinkedList<BaseQuotaAllocationByRequest>();

								/**
								 * Cancels each allocation's outstanding pages, empties the list,
								 * and only then completes the job under jobId with this session's
								 * job type.
								 */
								@Override
								public void disconnect() throws CommonFailureEx {
									logger.debug("quota session ["+jobId+"]: disconnect");
									for(BaseQuotaAllocationByRequest request: _requests) {
										request.release();
									}
									_requests.clear();
									_quotaTxn.completeJob(getJobType(), jobId);
								}
								
								/**
								 * Only logs. Allocations and their counters are left unchanged.
								 */
								@Override
								public void reset() throws CommonFailureEx {
									logger.debug("quota session ["+jobId+"]: reset");
								}
								
								/**
								 * Returns null for an item type the session does not handle.
								 * allocateByRequest then passes the null back and records nothing.
								 */
								abstract BaseQuotaAllocationByRequest createQuotaAllocationByRequest(CountableItem itemRequest);
								
								/**
								 * One allocation handed to the quota framework. Pages are added to
								 * the transaction as soon as they are granted. The three counters
								 * then record how many were granted, confirmed and cancelled;
								 * granted minus confirmed minus cancelled is what release will
								 * cancel. Subclasses only map addPages and cancelPages onto the
								 * transaction calls for their job kind.
								 */
								abstract class BaseQuotaAllocationByRequest
										extends BaseComponent
										implements QuotaAllocationByRequest
								{
									/**
									 * The event manager is kept only so that request can open the
									 * insufficient-credit alert.
									 */
									BaseQuotaAllocationByRequest(final EventManager manager) {
										super();
										this.eventManager = manager;
									}
									/**
									 * Pages added to the transaction by request and kept there.
									 * Only request increases it.
									 */
									private int _allocated = 0;
									/**
									 * Increased through actualConfirm, which confirm can call on
									 * any allocation of the same session.
									 */
									private int _confirmed = 0;
									/**
									 * Increased only by cancel, so release does not cancel the
									 * same pages again.
									 */
									private int _canceled = 0;
									
									/**
									 * Grants packet groups in order until credit runs out. Each
									 * whole group is added first. If that overruns the cost, the
									 * group is cancelled and retried one page at a time, and the
									 * first page that overruns ends the whole request. Example:
									 * groups [3, 2] with credit for 4 pages. The 3 fit (groups 1,
									 * total 3). The 2 overrun and are cancelled; one page then
									 * fits (groups 2, total 4), the next overruns, and the result
									 * is 2 groups, 4 pages, available.
									 */
									@Override
									public QuotaRequestResults request(QuotaRequestCounts packetGroupSizes) throws CommonFailureEx {
										logger.debug("request "+packetGroupSizes+" - "+this);
										// Counts groups that received at least one page, so a
										// partly granted group is included.
										int allocatedGroupCount = 0;
										// Total pages granted across all groups, reported as the
										// atomic count.
										int allocatedTotalCount = 0;
										// atomicCount is the list of group sizes, processed in the
										// order given.
										outer: for(int packetSize: packetGroupSizes.atomicCount) {
											addPages(packetSize);
											// Checked after the pages have already been added, so
											// an overrun is undone by cancelling exactly the pages
											// just added.
											if(_quotaTxn.isCostOverrun()) {
												// took us over the top - cancel those pages
												cancelPages(packetSize);

												// now try again, one page at a time
												for(int j=0; j<packetSize; ++j) {
													addPages(1);
													if(_quotaTxn.isCostOverrun()) {
														// took us over the top - cancel those pages
														cancelPages(1);

														// give up
														break outer;
													}

													// what we said would allocate - did
													++_allocated;
													++allocatedTotalCount;

													// first allocation - report success
													if(j == 0) {
														// The j == 0 test counts a group once, on its first
														// granted page; further pages of the same group only
														// add to the totals.
														++allocatedGroupCount;
													}
												}
											} else {
												// what we said would allocate - did
												_allocated += packetSize;
												++allocatedGroupCount;
												allocatedTotalCount += packetSize;
											}
										}
										logger.debug("-- allocated: groups:" + allocatedGroupCount + ", total:" + allocatedTotalCount);
										
										// When nothing at all was granted, an alert with localized
										// insufficient-credit text is opened through the event
										// manager before the denial is returned. An empty group
										// list also takes this path.
										if(allocatedGroupCount == 0) {
											eventManager.getEventProcessor().openAlert(Message.getString("JobTracker.insufficientCredit"), Message.getString("JobTracker.alert"), -1, -1, 500, 200, false);
										}
										
										// The result is denied only when no group got a page; any
										// partial grant is reported as available.
										return new QuotaRequestResults(
												// partial group allocation count 
										        allocatedGroupCount, 

										        // Whether or not this context is available to allow 
										        // further requests.
											    allocatedGroupCount == 0 ? QuotaAllocationResult.QAR_DENIED : QuotaAllocationResult.QAR_AVAILABLE, 
											    
											    // atomic allocation count 
											    allocatedTotalCount, 
											    
											    // unlimited (can keep on requesting indefinitely)  
											    false);
									}
	
									/**
									 * Confirms pages across every allocation of the session,
									 * oldest first, not just this one. Example: allocation A has 3
									 * granted and 1 confirmed, and B has 2 granted. confirm(3)
									 * gives A 2 and B 1, leaving 0. A remainder that no allocation
									 * can take is logged as an error and otherwise dropped.
									 */
									@Override
									public void confirm(int confirmedCount) throws CommonFailureEx {
										logger.debug("confirm "+confirmedCount+" - "+this);
	
										// confirm our allocation chunks - in the order returned
										int remaining = confirmedCount;
										for(BaseQuotaAllocationByRequest previousRequest: _requests) {
	
											// The outstanding pages of that allocation; only
											// positive values take part.
											int unconfirmedAllocateCount = previousRequest._allocated - previousRequest._canceled - previousRequest._confirmed;
											if(unconfirmedAllocateCount > 0) {
												previousRequest.actualConfirm(Math.min(unconfirmedAllocateCount, remaining));
												remaining -= Math.min(unconfirmedAllocateCount, remaining);
											}
											
											// Stops once all pages are placed, so later
											// allocations keep their outstanding pages.
											if(remaining == 0) {
												break;
											}
										}
										
										if(remaining > 0) {
                                            logger.error("couldn't confirm pages: " + remaining);
										}
										return;
									}
									
									/**
									 * Only raises the counter. The pages were already added at
									 * request time; confirming them just stops release from
									 * cancelling them.
									 */
									private void actualConfirm(int confirmedCount) throws CommonFailureEx {
										logger.debug("actualConfirm "+confirmedCount+" - "+this);
										_confirmed += confirmedCount;
									}
	
									/**
									 * Unlike confirm, this affects only this allocation. The pages
									 * are removed from the transaction and counted, so release
									 * will not cancel them a second time.
									 */
									@Override
									public void cancel(int canceledCount) throws CommonFailureEx {
										logger.debug("cancel "+canceledCount+" - "+this);
										cancelPages(canceledCount);
										_canceled += canceledCount;
									}

									/**
									 * Treats each unit as a group of one, so 3 units become groups
									 * [1, 1, 1] and any shortfall is granted page by page. Logs at
									 * WARN instead of DEBUG when this allocation already holds
									 * pages. Zero units give an empty group list, which request
									 * answers with a denial and the alert.
									 */
									@Override
									public QuotaRequestResults requestAsUnits(int unitCount)
											throws CommonFailureEx
									{
										logger.log(_allocated == 0 ? Level.DEBUG : Level.WARN,
												"requestAsUnits "+this+": request (units): "+unitCount);
										Integer packetGroupSizesArray[] = new Integer[unitCount];
										Arrays.fill(packetGroupSizesArray, 1);
										return request(new QuotaRequestCounts(Arrays.asList(packetGroupSizesArray)));
									}
									
									/**
									 * Cancels the pages that were granted but neither confirmed
									 * nor cancelled. For example, 5 granted, 3 confirmed and 1
									 * cancelled leaves 1 page to cancel. Called from disconnect;
									 * the counters themselves are left unchanged.
									 */
									void release() {
										logger.debug("-- release "+this);
										cancelPages(_allocated - _confirmed - _canceled);
									}

									/**
									 * Must add pageCt pages to the session transaction for this
									 * job kind. request checks isCostOverrun immediately after
									 * calling it.
									 */
									abstract void addPages(int pageCt);
									
									/**
									 * Must reverse addPages for the same count and, for copies,
									 * the same price line.
									 */
									abstract void cancelPages(int pageCt);
									
									abstract String toStringDetails();
									
	                                /**
	                                 * Used in log lines; shows the three counters followed by the
	                                 * subclass details.
	                                 */
	                                @Override public String toString() {
	                                    return "quota allocation [" + identity() + "]: allocated=" + _allocated + ",confirmed=" + _confirmed + ",canceled=" + _canceled + ": " + toStringDetails();
	                                }

	                                private final EventManager eventManager;

								}

								/**
								 * Synchronized on the session so that concurrent calls do not
								 * interleave their additions to the LinkedList, which is not
								 * thread-safe. A null from createQuotaAllocationByRequest is
								 * returned unchanged and not recorded.
								 */
								@Override
								public synchronized QuotaAllocationByRequest allocateByRequest(
										CountableItem itemRequest)
												throws CommonFailureEx
								{
	                                logger.debug("quota session ["+jobId+"]: allocation request: "+itemRequest);
                                    // Logs the requested item's fields recursively at debug level,
                                    // for diagnosis only.
                                    new DumpFields().run(1, itemRequest);

	                                QuotaAllocationByRequest newRequest = createQuotaAllocationByRequest(itemRequest);
	                                
	                                if(newRequest != null) {
		                                // createQuotaAllocationByRequest is declared to return
		                                // BaseQuotaAllocationByRequest, so this cast always
		                                // succeeds.
		                                _requests.add((BaseQuotaAllocationByRequest)newRequest);
		                                logger.debug("-- > "+newRequest);
	                                }
	                                return newRequest;
								}

								/**
								 * Not supported: the request and the capability are dumped to the
								 * log and null is returned.
								 */
								@Override
								public QuotaAllocationByPartialRequest allocateByPartialRequest(
										CountableItem itemRequest,
										CountableItemCapability capability)
												throws CommonFailureEx
								{
	                                logger.warn("quota session ["+jobId+"]: partial allocation request");
	                                new DumpFields().run(1, itemRequest);
	                                new DumpFields().run(1, capability);
	                                return null;
								}

								/**
								 * Not supported either: the expected items are logged and null is
								 * returned.
								 */
								@Override
								public QuotaAllocationByDemand allocateByDemand(
										CountableItem expectedItems)
												throws CommonFailureEx
								{
	                                logger.warn("quota session ["+jobId+"]: allocation demand");
	                                new DumpFields().run(1, expectedItems);
									return null;
								}
						         
							}
							
							if(logger.isDebugEnabled()) {
								logger.debug("quota context: connect - quotaContextId: [" + jobId + "]");
	                            logger.debug("-- > auth: " + _authentication);
							}
							
							// Holds the resources looked up during this connect. The finally block
							// below releases them on every return path, including the catch.
							final Resources r =new Resources();
                            
                            // A session that denies everything. Every allocation reports zero
                            // groups and zero pages, and confirm and cancel do nothing because
                            // nothing was granted.
                            class NothingGoesQuotaSession extends NoTxnQuotaSession {
                                @Override public QuotaAllocationByRequest allocateByRequest(final CountableItem item) throws CommonFailureEx
                                {
                                    class NothingGoesAllocationByRequest extends BaseComponent implements QuotaAllocationByRequest {
										@Override
										public QuotaRequestResults request(QuotaRequestCounts packetGroupSizes) throws CommonFailureEx {
	                                        logger.debug("quota request - Nothing Goes: "+packetGroupSizes);
											return new QuotaRequestResults(
													// partial group allocation count 
											        0, 
	
											        // Shouldn't matter since allowed quantity is 0
											        QuotaAllocationResult.QAR_DENIED, 
											        
											        // atomic allocation count 
											        0, 
	                                                false);
										}
	
										@Override
										public void confirm(int confirmedCount) throws CommonFailureEx { /*nothing - do not confirm anything*/ }
	
										@Override
										public void cancel(int canceledCount) throws CommonFailureEx { /*nothing - do not cancel anything (none were allocated anyway)*/ }

										@Override
										public QuotaRequestResults requestAsUnits(int unitCount)
												throws CommonFailureEx
										{
											// request ignores its argument except for logging it,
											// so passing null here yields the same denial.
											return request(null);
										}
	                                }
									return new NothingGoesAllocationByRequest();
								}
                            }

                            // A session that grants everything without charging. Every group is
                            // granted in full, and nothing reaches any transaction.
                            class EverythingGoesQuotaSession extends NoTxnQuotaSession {
                                @Override public QuotaAllocationByRequest allocateByRequest(final CountableItem item) throws CommonFailureEx
                                {
                                    class EverythingGoesAllocationByRequest extends BaseComponent implements QuotaAllocationByRequest {
										@Override
										public QuotaRequestResults request(QuotaRequestCounts packetGroupSizes) throws CommonFailureEx {
											// Example: groups [2, 3] give 2 groups and 5 pages,
											// reported as available.
											int total = 0;
											for(int packetSize: packetGroupSizes.atomicCount) {
												total += packetSize;
											}
	                                        logger.debug("EverythingGoesQuotaSession - request: total: "+total);
											return new QuotaRequestResults(
													// partial group allocation count 
											        packetGroupSizes.atomicCount.size(), 
	
											        QuotaAllocationResult.QAR_AVAILABLE, 
											        
											        // atomic allocation count 
											        total, 
	                                                false);
										}
	
										@Override
										public void confirm(int confirmedCount) throws CommonFailureEx { /*nothing*/ }
	
										@Override
										public void cancel(int canceledCount) throws CommonFailureEx { /*nothing*/ }

										@Override
										public QuotaRequestResults requestAsUnits(int unitCount)
												throws CommonFailureEx
										{
											// Uses the same unit-to-group mapping as the
											// transaction allocation: 4 units become [1, 1, 1, 1].
											Integer packetGroupSizesArray[] = new Integer[unitCount];
											Arrays.fill(packetGroupSizesArray, 1);
											return request(new QuotaRequestCounts(Arrays.asList(packetGroupSizesArray)));
										}
	                                }
									return new EverythingGoesAllocationByRequest();
								}
                            }
							
							try {
						        // The admin bypass is checked before any transaction lookup and
						        // applies to every job type.
						        if(_authentication != null) {
						        	if(_authentication.getPrincipal() instanceof User) {
						        		User u = (User)_authentication.getPrincipal();
							        	// After Java escaping, the literal reads LOCAL\admin. The
							        	// comparison is case-sensitive and applies only when the
							        	// principal is a User.
							        	if("LOCAL\\admin".equals(u.getUsername())) {
	                                        logger.debug("Local admin username - allow all");
	                                        return new EverythingGoesQuotaSession();
	                                    }
						        	}
						        	// The second admin route: any authority whose name is exactly
						        	// AUTHORITY_ADMIN_SETTING.
						        	GrantedAuthority authorities[] = _authentication.getAuthorities();
						        	if(authorities != null) {
						        		for(GrantedAuthority authority: authorities) {
						        			if("AUTHORITY_ADMIN_SETTING".equals(authority.getAuthority())) {
		                                        logger.debug("Admin authority - allow all");
		                                        return new EverythingGoesQuotaSession();
						        			}
						        		}
						        	}
						        }

                                // determine transaction and whether or not we launched the job (this determines whether we track it or not)
						        DeviceSession.TxnWrapper authTxn = null;
						        // The transaction travels in the authentication as a
						        // TxnGrantedAuthority. If several are present, the last one in the
						        // array wins.
						        if(_authentication != null) {
						        	GrantedAuthority authorities[] = _authentication.getAuthorities();
						        	if(authorities != null) {
						        		for(GrantedAuthority authority: authorities) {
						        			if(authority != null && authority instanceof TxnGrantedAuthority) {
							        			authTxn = ((TxnGrantedAuthority)authority).getTxn();
						        			}
						        		}
						        	}
						        }
                                logger.debug("-- authTxn="+authTxn);

                                final DeviceSession.TxnWrapper txn;
                                // Tracking applies only when the authentication brought a
                                // transaction. Without one, the copy/print and send branches grant
                                // everything; the fax branch does not look at this flag.
                                final boolean trackUs = authTxn != null;
                                if(trackUs) {
                                    // A null from acquire is treated as the authentication's
                                    // transaction being unusable, and the device session's last
                                    // transaction is acquired instead.
                                    final DeviceSession.TxnWrapper txn1 = authTxn.acquire();

                                    logger.debug("-- validAuthTxn="+txn1);
                                    if(txn1 != null) {
                                        txn = txn1;
                                    } else {
                                        logger.debug("-- getting lastTxn");
                                        DeviceSession.TxnWrapper lastTxn = null;

                                        logger.debug("getting device session");
                                        DeviceSession deviceSession;
                                        // A failure to obtain the device session is only logged.
                                        // lastTxn stays null and txn ends up null, so a tracked
                                        // copy or send job whose kind the device session tracks is
                                        // then denied.
                                        try {
                                            // Added to r, so the lookup is released when connect
                                            // ends.
                                            deviceSession =r.add(new OsgiResource<DeviceSession>(bundleContext, DeviceSession.class));
                                            lastTxn = deviceSession.getLastTxn();
                                        } catch(Exception ex) {
                                            logger.debug("can't get device session, disconnected?");
                                        }
        
                                        logger.debug("-- lastTxn="+lastTxn);
                                        // The last transaction is also acquired before use; a null
                                        // from acquire leaves txn null, just as a missing device
                                        // session does.
                                        txn = lastTxn != null ? lastTxn.acquire() : null;
                                    }
                                } else {
                                    txn = null;
                                }

                                logger.debug("-- txn="+txn);

                                logger.debug("getting most recent device session");
                                // Looked up on every connect. Its most recent device session tells
                                // which job kinds are being tracked.
                                ApplicationInstance applicationInstance =
                                        r.add(new OsgiResource<ApplicationInstance>(bundleContext, ApplicationInstance.class));
                                DeviceSession mostRecentDeviceSession = applicationInstance.getMostRecentDeviceSession();

                                // Copy and print job types share one decision. No transaction in
                                // the authentication grants everything, and so does a device
                                // session that is not tracking COPY. No usable transaction denies
                                // everything. Otherwise, a copy session charges pages.
                                if(_quotaJobType.equals(QuotaJobType.QJT_COPY)
                                || _quotaJobType.equals(QuotaJobType.QJT_USB_DIRECT_PRINTING)
                                || _quotaJobType.equals(QuotaJobType.QJT_BOX_TO_PRINT)
                                || _quotaJobType.equals(QuotaJobType.QJT_PRINT))
                                {
                                	if(trackUs) {
	                                    if(mostRecentDeviceSession.isTracking(ServerConnection.JobType.COPY)) {
	                                        if(txn != null) {
	                                            // Opens the job on the transaction with zero pages
	                                            // under jobId, before any allocation, using a fixed
	                                            // A4, single-sided, non-greyscale price line. Later
	                                            // requests use the price line worked out from each
	                                            // item.
	                                            txn.addCopyPages(jobId, new ServerConnection.PriceLine("A4", false/*FIXME hardcoded*/, false/*FIXME hardcoded*/), 0);
	
	                                            // Copy session: the items of interest are print
	                                            // impressions, and each allocation charges copy
	                                            // pages at the price line of the requested item.
	                                            return new TxnQuotaSession(txn) {
	    											@Override ServerConnection.JobType getJobType() { return ServerConnection.JobType.COPY; }
	    											
	    	                                        // Asks only for print impressions, with the media
	    	                                        // size, plex and colour characteristics that
	    	                                        // GetPriceLine later reads from each item.
	    	                                        @Override public CountableItemTemplate itemsOfInterest() {
	    	                                            logger.debug("copy quota session ["+jobId+"]: itemsOfInterest?");
	
	    	                                            ArrayList<CountableItemCapabilityBase> allowedValues = new ArrayList<CountableItemCapabilityBase>();
	
	    	                                            ImageOnMediaAccountingCharacteristicValuesTagsCreator imageCharacteristicsCreator = new ImageOnMediaAccountingCharacteristicValuesTagsCreator();
	    	                                            imageCharacteristicsCreator.add(MediaBaseCharacteristic.MEDIA_SIZE_CHAR);
	    	                                            imageCharacteristicsCreator.add(ImageAccountingCharacteristic.IMAGE_PLEX_USED_CHAR);
	    	                                            imageCharacteristicsCreator.add(ImageAccountingCharacteristic.IMAGE_COLOR_USED_CHAR);
	    	                                            allowedValues.add(
	    	                                            		new PrintCountImpressionsPrintedCapability(
	    	                                            				new ImageOnMediaAccountingCharacteristicsCapability(imageCharacteristicsCreator.capture())));
	    	
	    	                                            return new CountableItemTemplate(new CountableItemCapability(allowedValues));
	    	                                        }
	
	    	                                        @Override
	    	                                        BaseQuotaAllocationByRequest createQuotaAllocationByRequest(
	    	                                        		CountableItem itemRequest)
	    	                                        {
	    	                                            // Any other item kind is logged and refused with
	    	                                            // null, which allocateByRequest passes back without
	    	                                            // recording it.
	    	                                            if(itemRequest instanceof PrintCountImpressionsPrinted) {
	    	                                                return new CopyQuotaAllocationByRequest((PrintCountImpressionsPrinted)itemRequest, jobId, eventManager);
	    	                                            } else {
	    	                                                logger.error("copy quota session ["+jobId+"]: createQuotaAllocationByRequest - unexpected item: "+itemRequest);
	    	                                                return null;
	    	                                            } 
	    	                                        }
	    	                                        
	                                                // Computes its price line once from the requested
	                                                // item, so every add and cancel for this allocation
	                                                // uses the same rate.
	                                                class CopyQuotaAllocationByRequest extends BaseQuotaAllocationByRequest {
	                                                    public CopyQuotaAllocationByRequest(
	                                                            PrintCountImpressionsPrinted item,
	                                                            String jobId, EventManager manager)
	                                                    {
	                                                    	// A qualified superclass call: the base is an inner
	                                                    	// class of TxnQuotaSession and needs the session as
	                                                    	// its enclosing instance.
	                                                    	_quotaSession.super(manager);
	                                                        this.jobId = jobId;
	    	                                                _priceLine = new GetPriceLine().run(item);
	                                                    }
	                                                    private final String jobId;
	                                                    private final ServerConnection.PriceLine _priceLine;
	    												void addPages(int pageCt){
	    													_quotaTxn.addCopyPages(jobId, _priceLine, pageCt);
	    												}
	    												void cancelPages(int pageCt){
	    													_quotaTxn.cancelCopyPages(jobId, _priceLine, pageCt);
	    												}
	    												String toStringDetails() {
	                                                        return "copy - "+_priceLine;
	    												}
	                                                }
	                                            };
	                                        } else {
	                                            // Tracking is on, but no transaction could be found,
	                                            // so nothing is granted.
	                                            logger.debug("No current transaction - deny copy");
	                                            return new NothingGoesQuotaSession();
	                                        }
	                                    } else {
	                                        // The device session is not tracking copies, so every
	                                        // group is granted and nothing is added to any
	                                        // transaction.
	                                        logger.debug("Untracked job type: " + _quotaJobType + " - allow all");
	                                        return new EverythingGoesQuotaSession();
	                                    }
	                                } else {
	                                    logger.debug("No auth txn - allow all copies.  Anonymous?");
                                        return new EverythingGoesQuotaSession();
	                                }
                                } else if(_quotaJobType.equals(QuotaJobType.QJT_SEND_EMAIL)
                                || _quotaJobType.equals(QuotaJobType.QJT_SEND_FTP)
                                || _quotaJobType.equals(QuotaJobType.QJT_SEND_MULTIDESTINATION)
                                || _quotaJobType.equals(QuotaJobType.QJT_SEND_SMB)
                                || _quotaJobType.equals(QuotaJobType.QJT_SEND_USB)
                                || _quotaJobType.equals(QuotaJobType.QJT_SEND_WEBDEV))
                                {
                                	// Send job types follow the same rules as copy, checked
                                	// against SCAN tracking. They charge scan pages without a
                                	// price line.
                                	if(trackUs) {
	                                    if(mostRecentDeviceSession.isTracking(ServerConnection.JobType.SCAN)) {
	                                        if(txn != null) {
	                                            // Opens the job on the transaction with zero scan
	                                            // pages under jobId, as the copy branch does.
	                                            txn.addScanPages(jobId, 0);
	
	                                            // Scan session: asks only for stored impressions
	                                            // keyed by colour.
	                                            return new TxnQuotaSession(txn) {
	    											@Override ServerConnection.JobType getJobType() { return ServerConnection.JobType.SCAN; }
	
	    	                                        @Override public CountableItemTemplate itemsOfInterest() {
	    	                                            logger.debug("scan quota session ["+jobId+"]: itemsOfInterest?");
	
	    	                                            ArrayList<CountableItemCapabilityBase> allowedValues = new ArrayList<CountableItemCapabilityBase>();
	
	    	                                            StoredImageAccountingCharacteristicValuesTagsCreator imageCharacteristicsCreator = new StoredImageAccountingCharacteristicValuesTagsCreator();
	    	                                            imageCharacteristicsCreator.add(ImageAccountingCharacteristic.IMAGE_COLOR_USED_CHAR);
	    	                                            allowedValues.add(
	    	                                            		new StoreCountImpressionsStoredCapability(
	    	                                            				new StoredImageAccountingCharacteristicsCapability(imageCharacteristicsCreator.capture())));
	    	
	    	                                            return new CountableItemTemplate(new CountableItemCapability(allowedValues));
	    	                                        }
	
	    	                                        @Override
	    	                                        BaseQuotaAllocationByRequest createQuotaAllocationByRequest(
	    	                                        		CountableItem itemRequest)
	    	                                        {
	    	                                            // Only stored-impression items get an allocation;
	    	                                            // the item's contents play no part in pricing.
	    	                                            if(itemRequest instanceof StoreCountImpressionsStored) {
	    	                                                return new ScanQuotaAllocationByRequest(jobId, eventManager);
	    	                                            } else {
	    	                                                logger.error("scan quota session ["+jobId+"]: createQuotaAllocationByRequest - unexpected item: "+itemRequest);
	    	                                                return null;
	    	                                            } 
	    	                                        }
	    	                                        
	                                                // Maps page adds and cancels onto the transaction's
	                                                // scan calls for this job id.
	                                                class ScanQuotaAllocationByRequest extends BaseQuotaAllocationByRequest {
	                                                    ScanQuotaAllocationByRequest(final String jobId, EventManager manager) { 
	                                                    	_quotaSession.super(manager);
	                                                    	this.jobId = jobId; 
	                                                    }
	    												private final String jobId;
	    												void addPages(int pageCt){
	    													_quotaTxn.addScanPages(jobId, pageCt);
	    												}
	    												void cancelPages(int pageCt){
	    													_quotaTxn.cancelScanPages(jobId, pageCt);
	    												}
	    												String toStringDetails() {
	                                                        return "scan";
	    												}
	                                                }
	                                            };
	                                        } else {
	                                            logger.debug("No current transaction - deny scan");
	                                            return new NothingGoesQuotaSession();
	                                        }
	                                    } else {
	                                        logger.debug("Untracked job type: " + _quotaJobType + " - allow all");
	                                        return new EverythingGoesQuotaSession();
	                                    }
	                                } else {
	                                    logger.debug("No auth txn - allow all scans.  Anonymous?");
                                        return new EverythingGoesQuotaSession();
	                                }
                                } else if(_quotaJobType.equals(QuotaJobType.QJT_FAX_IMAGE_SEND)) {
                                    // With no device session at all, fax is denied, whereas job
                                    // types not listed here are granted.
                                    if(mostRecentDeviceSession != null) {
                                        if(mostRecentDeviceSession.isTracking(ServerConnection.JobType.FAX)) {
                                            // use provided txn
                                            final DeviceSession.TxnWrapper txn1;
                                            if(txn != null) {
                                                txn1 = txn;
                                            } else {
                                                logger.debug("-- getting lastTxn");
                                                DeviceSession.TxnWrapper lastTxn = mostRecentDeviceSession.getLastTxn();
                                                logger.debug("-- lastTxn="+lastTxn);
                                                // Acquired before use, like the other transaction
                                                // fallbacks; a null from acquire leads to the denial
                                                // below.
                                                txn1 = lastTxn != null ? lastTxn.acquire() : null;
                                                logger.debug("-- faxTxn="+txn1);
                                            }

                                            // don't care if we launched fax job in this vm - we can track it
                                            if(txn1 != null) {
    	                                        // Opens the job with zero fax pages under jobId
    	                                        // before any allocation.
    	                                        txn1.addFaxPages(jobId, 0);
	
    	                                        // Fax session: asks only for fax images keyed by
    	                                        // colour.
    	                                        return new TxnQuotaSession(txn1) {
    												@Override ServerConnection.JobType getJobType() { return ServerConnection.JobType.FAX; }

	    	                                        @Override public CountableItemTemplate itemsOfInterest() {
	    	                                            logger.debug("fax quota session ["+jobId+"]: itemsOfInterest?");
	
	    	                                            ArrayList<CountableItemCapabilityBase> allowedValues = new ArrayList<CountableItemCapabilityBase>();
	
	    	                                            ImageAccountingCharacteristicValuesTagsCreator imageCharacteristicsCreator = new ImageAccountingCharacteristicValuesTagsCreator();
	    	                                            imageCharacteristicsCreator.add(ImageAccountingCharacteristic.IMAGE_COLOR_USED_CHAR);
	    	                                            allowedValues.add(
	    	                                            		new FaxSendCountImagesSentCapability(
	    	                                            				new ImageAccountingCharacteristicsCapability(imageCharacteristicsCreator.capture())));
	    	
	    	                                            return new CountableItemTemplate(new CountableItemCapability(allowedValues));
	    	                                        }

	                                                @Override
	                                                BaseQuotaAllocationByRequest createQuotaAllocationByRequest(
	                                            		CountableItem itemRequest) {
	                                                    // Only fax-image items get an allocation; other
	                                                    // items are logged and refused with null.
	                                                    if(itemRequest instanceof FaxSendCountImagesSent) {
	                                                        return new FaxQuotaAllocationByRequest(jobId, eventManager);
	                                                    } else {
	                                                        logger.error("fax quota session ["+jobId+"]: createQuotaAllocationByRequest - unexpected item: "+itemRequest);
	                                                        return null;
	                                                    }
	                                                }

                                                    // Maps page adds and cancels onto the transaction's
                                                    // fax calls for this job id.
                                                    class FaxQuotaAllocationByRequest extends BaseQuotaAllocationByRequest {
	                                                    FaxQuotaAllocationByRequest(final String jobId, EventManager manager) {
	                                                    	_quotaSession.super(manager);
	                                                    	this.jobId = jobId; 
	                                                    }
	    												private final String jobId;
	    												void addPages(int pageCt){
	    													_quotaTxn.addFaxPages(jobId, pageCt);
	    												}
	    												void cancelPages(int pageCt){
	    													_quotaTxn.cancelFaxPages(jobId, pageCt);
	    												}
	    												String toStringDetails() {
	                                                        return "fax";
	    												}
                                                    }
	                                            };
	                                        } else {
	                                            logger.debug("No current transaction - deny fax");
	                                            return new NothingGoesQuotaSession();
	                                        }
                                        } else {
                                            logger.debug("Untracked job type: " + _quotaJobType + " - allow all");
                                            return new EverythingGoesQuotaSession();
                                        }
	                                } else {
	                                    logger.debug("Never connected to server - deny fax");
	                                    return new NothingGoesQuotaSession();
	                                }
                                } else {
                                    // Any job type not listed above is granted in full without
                                    // charging.
                                    logger.debug("Unknown job type: " + _quotaJobType + " - allow all");
                                    return new EverythingGoesQuotaSession();
                                }
						
						    } catch(Throwable ex) {
                                // Any failure while choosing results in a denying session instead
                                // of an exception reaching the quota manager.
                                logger.error("Deny - error occurred setting up quota for: "+_authentication+", jobType: "+_quotaJobType+", Error: "+ex.getMessage(), ex);
                                return new NothingGoesQuotaSession();
                            } finally {
						        // Runs on every path after the return value is computed, releasing
						        // the device-session and application-instance lookups.
						        r.release();
						    }
                        }

                    }

                    return new MyQuotaContext(authentication, quotaJobType);
                }
            };
            
            // Registered through _allResources, so the service is withdrawn when run ends.
            _allResources.add(new OsgiServiceRegistration<QuotaContextProvider>(bundleContext, "quota context provider", QuotaContextProvider.class, _quotaContextProvider));
            logger.debug("Setting PaperCut as the quota context provider.");
            // Registration comes first; the manager is then pointed at this provider by the same
            // name that getProviderName returns.
            _quotaMgr.setCurrentQuotaContextProvider(_quotaContextProvider.getProviderName());

            final Queue queue =_allResources.add(new OsgiMustHaveResource<Queue>(bundleContext, Queue.class));
            
            // Wraps the queue observer as a resource. obtainImpl builds and registers it, and
            // releaseImpl stops observing when _allResources is released.
            _allResources.add(new Resource<Observer>("queue observer") {
				@Override
				protected Observer obtainImpl() throws CommonFailureEx {
                    // Handles only QueueJobCreatedEv. For each new job, it logs the graph and its
                    // node parameters and observes the job. It also puts an observer on each
                    // joblet manager, which watches the manager's active joblet once the manager
                    // is in progress.
                    final Observer observer = new SafeObserver(queue) {
						@Override public void safeEventOccurred(Event event) {
                            if(event instanceof QueueJobCreatedEv) {
                                QueueJobCreatedEv qjce = (QueueJobCreatedEv)event;
                                if(qjce.newJob != null) {
                                    Job newJob = qjce.newJob;
                                    logger.debug("-- newJob graph = "+newJob.currentGraph());

                                    // For diagnosis only: logs the parameters of joblet and
                                    // connector nodes and stores nothing.
                                    for(JobGraphNode node: qjce.newJob.currentGraph().entries.entries) {
                                        logger.debug("-- found node: "+node);
                                        if(node instanceof JobletNode) {
                                            JobletNode jj = (JobletNode)node;
                                            for(Map.Entry<ValueTag<?, ?>, Object> entry: jj.jobletParameters.allEntries()) {
                                                logger.debug("--- joblet node parameter: "+entry.getKey()+"="+entry.getValue());
                                            }
                                        } else if(node instanceof ConnectorNode) {
                                            ConnectorNode cn = (ConnectorNode)node;
                                            for(Map.Entry<ValueTag<?, ?>, Object> entry: cn.connectorParameters.allEntries()) {
                                                logger.debug("--- connector node parameter: "+entry.getKey()+"="+entry.getValue()+" ["+entry.toString()+"]");
                                            }
                                        } else {
                                            logger.warn("--- unknown node type");
                                        }
                                    }

                                    // Registered with an empty handler, so events on the job
                                    // itself are received and ignored.
                                    safeObserve(newJob, new SafeObserver(newJob) {
                                        public void safeEventOccurred(Event event) {
                                        }
                                    });

                                    // Shared by all joblet observers of this job. The first
                                    // JobletDoneState from a print, compose or fax joblet sets it;
                                    // after that, later done states and count changes only log a
                                    // warning.
                                    BooleanReference jobComplete = new BooleanReference();
                                    try {
                                        // Connector managers are skipped without a message; other
                                        // managers that are not joblet managers are logged as
                                        // unknown.
                                        for(NodeManager nodeMgr: newJob.nodeManagers().values) {
                                            logger.debug("-- found nodeManager: "+nodeMgr.debugDesc());
                                            if(nodeMgr instanceof JobletManager) {
                                                JobletManager jobletManager = (JobletManager)nodeMgr;
                                                // Acts only on a change to
                                                // JobletManagerInProgressState. It then attaches an
                                                // observer chosen by the type of the manager's
                                                // active joblet at that moment.
                                                safeObserve(jobletManager, new SafeObserver(jobletManager) {
													@Override public void safeEventOccurred(Event event) throws Exception {
														if(event instanceof JobletManagerStateChangeEv){
                                                            JobletManagerStateChangeEv jmsce = (JobletManagerStateChangeEv)event;
                                                            if(jmsce.newState != null) {
                                                                if(jmsce.newState instanceof JobletManagerInProgressState) {
                                                                    logger.debug("-- active element: "+jobletManager.activeElement());
                                                                    if(jobletManager.activeElement() != null) {
																		// Scan joblets get an observer with an empty
																		// handler.
																		if(jobletManager.activeElement() instanceof ScanJoblet) {
																			ScanJoblet scanJoblet = (ScanJoblet)jobletManager.activeElement();
																			safeObserve(scanJoblet, new SafeObserver(scanJoblet) {
																				@Override public void safeEventOccurred(Event event) {
																				}
																			});
																		} else if(jobletManager.activeElement() instanceof PrintJoblet) {
																			// Print joblets: a count change only logs a warning
																			// when the job was already marked complete, and the
																			// first done state marks the job complete.
																			PrintJoblet printJoblet = (PrintJoblet)jobletManager.activeElement();
																			safeObserve(printJoblet, new SafeObserver(printJoblet) {
																				@Override public void safeEventOccurred(Event event) {
                                                                                    if(event instanceof AttributeChangeEv) {
                                                                                        AttributeChangeEv ace = (AttributeChangeEv)event;
                                                                                        if(ace.changedAttributes != null) {
                                                                                            if(ace.changedAttributes.containsTag(JobletAttribute.JOBLET_COUNTS_ATTR)) {
                                                                                                if(jobComplete.value) {
                                                                                                    logger.warn("job already completed");
                                                                                                }
                                                                                            }
                                                                                        } else {
                                                                                            logger.error("-- changedAttributes invalid");
                                                                                        }
                                                                                    } else if(event instanceof JobletStateChangeEv) {
                                                                                        JobletStateChangeEv jsce = (JobletStateChangeEv)event;
                                                                                        if(jsce.newState != null) {
                                                                                            if(jsce.newState instanceof JobletDoneState) {
                                                                                                if(jobComplete.value) {
                                                                                                    logger.warn("job already completed");
                                                                                                } else {
                                                                                                    jobComplete.value = true;
                                                                                                }
                                                                                            } else {
                                                                                                logger.warn("-- unknown joblet state");
                                                                                            }
                                                                                        } else {
                                                                                            logger.error("-- newState invalid");
                                                                                        }
																					} else {
	                                                                                    logger.warn("-- unknown joblet event");
                                                                                    }
																				}
																			});
																		} else if(jobletManager.activeElement() instanceof ComposeJoblet) {
															                // Compose joblets: the same completion handling as
															                // print, plus logging of the total images consumed
															                // when that attribute changes and on completion.
															                ComposeJoblet copyJoblet = (ComposeJoblet)jobletManager.activeElement();
                                                                            safeObserve(copyJoblet, new SafeObserver(copyJoblet) {
                                                                                @Override public void safeEventOccurred(Event event) {
                                                                                    if(event instanceof AttributeChangeEv) {
                                                                                        AttributeChangeEv ace = (AttributeChangeEv)event;
                                                                                        if(ace.changedAttributes != null) {
                                                                                            if(ace.changedAttributes.containsTag(CommonComposerAttribute.TOTAL_IMAGES_CONSUMED_ATTR)) {
        	                                                                                    // The value is read from the joblet's current
        	                                                                                    // attributes, not from the event, and cast to
        	                                                                                    // Integer.
        	                                                                                    Integer imagesConsumed = (Integer)copyJoblet.objAttributes().get(CommonComposerAttribute.TOTAL_IMAGES_CONSUMED_ATTR);
        	                                                                                    logger.debug("-- images consumed="+imagesConsumed);
                                                                                                if(jobComplete.value) {
                                                                                                    logger.warn("job already completed");
                                                                                                }
                                                                                            }
                                                                                        } else {
                                                                                            logger.error("-- changedAttributes invalid");
                                                                                        }
                                                                                    } else if(event instanceof JobletStateChangeEv) {
                                                                                        JobletStateChangeEv jsce = (JobletStateChangeEv)event;
                                                                                        if(jsce.newState != null) {
                                                                                            if(jsce.newState instanceof JobletDoneState) {
        	                                                                                    Integer imagesConsumed = (Integer)copyJoblet.objAttributes().get(CommonComposerAttribute.TOTAL_IMAGES_CONSUMED_ATTR);
        	                                                                                    logger.debug("-- images consumed="+imagesConsumed);
                                                                                                if(jobComplete.value) {
                                                                                                    logger.warn("job already completed");
                                                                                                } else {
                                                                                                    jobComplete.value = true;
                                                                                                }
                                                                                            } else {
                                                                                                logger.warn("-- unknown joblet state");
                                                                                            }
                                                                                        } else {
                                                                                            logger.error("-- newState invalid");
                                                                                        }
                                                                                    } else {
                                                                                        logger.warn("-- unknown joblet event");
                                                                                    }
                                                                                }
                                                                            });
																		} else if(jobletManager.activeElement() instanceof FaxSendJoblet) {
															                // Fax joblets: the same completion handling, plus
															                // logging of the remote station when the recipient
															                // attribute changes and on completion.
															                FaxSendJoblet faxJoblet = (FaxSendJoblet)jobletManager.activeElement();
                                                                            safeObserve(faxJoblet, new SafeObserver(faxJoblet) {
                                                                                @Override public void safeEventOccurred(Event event) {
                                                                                    if(event instanceof AttributeChangeEv) {
                                                                                        AttributeChangeEv ace = (AttributeChangeEv)event;
                                                                                        if(ace.changedAttributes != null) {
                                                                                            if(ace.changedAttributes.containsTag(FaxSendAttribute.FAX_SEND_RECIPIENT_ATTR)) {
        	                                                                                    FaxRemoteStationDescription recipient = (FaxRemoteStationDescription)faxJoblet.objAttributes().get(FaxSendAttribute.FAX_SEND_RECIPIENT_ATTR);
        	                                                                                    logger.debug("-- remote station="+recipient);
                                                                                                if(jobComplete.value) {
                                                                                                    logger.warn("job already completed");
                                                                                                }
                                                                                            }
                                                                                        } else {
                                                                                            logger.error("-- changedAttributes invalid");
                                                                                        }
                                                                                    } else if(event instanceof JobletStateChangeEv) {
                                                                                        JobletStateChangeEv jsce = (JobletStateChangeEv)event;
                                                                                        if(jsce.newState != null) {
                                                                                            if(jsce.newState instanceof JobletDoneState) {
        	                                                                                    FaxRemoteStationDescription recipient = (FaxRemoteStationDescription)faxJoblet.objAttributes().get(FaxSendAttribute.FAX_SEND_RECIPIENT_ATTR);
        	                                                                                    logger.debug("-- remote station="+recipient);
                                                                                                if(jobComplete.value) {
                                                                                                    logger.warn("job already completed");
                                                                                                } else {
                                                                                                    jobComplete.value = true;
                                                                                                }
                                                                                            } else {
                                                                                                logger.warn("-- unknown joblet state");
                                                                                            }
                                                                                        } else {
                                                                                            logger.error("-- newState invalid");
                                                                                        }
                                                                                    } else {
                                                                                        logger.warn("-- unknown joblet event");
                                                                                    }
                                                                                }
                                                                            });
																		} else {
                                                                            logger.warn("-- unknown active element type: "+jobletManager.activeElement());
                                                                        }
                                                                    } else {
                                                                        logger.error("-- invalid active element");
                                                                    }
                                                                } else {
                                                                    logger.warn("-- unknown jobletManager state: "+jmsce.newState);
                                                                }
                                                            } else {
                                                                logger.error("-- newState invalid");
                                                            }
                                                        } else {
                                                            logger.warn("-- unknown jobletManager event: "+event);
                                                        }
                                                    }
                                                });
                                            } else if(!(nodeMgr instanceof ConnectorManager)) {
                                                logger.warn("-- unknown nodeManager type");
                                            }
                                        }
                                    } catch(Exception ex) {
                                        // failures while setting up node manager observers are ignored
                                    }
                                } else {
                                    logger.error("-- newJob invalid");
                                }
                            } else {
                                logger.warn("unknown queue event: "+event);
                            }
						}
					};
                    // Registered here, so events start arriving once the resource is obtained. The
                    // observer is returned as the resource's value for releaseImpl to stop
                    // observing.
                    queue.observe(new ObservationInfo(observer, false));
                    return observer;
				}
				
				@Override
				protected void releaseImpl() {
					try {
						// Ends the observation begun in obtainImpl. A failure is logged instead of
						// thrown, so the rest of the release goes ahead.
						queue.stopObserving(_value);
					} catch (CommonFailureEx ex) {
						logger.error(ex, ex);
					}
				}
            });

            // Looked up once for the loop. On each pass, its most recent device session supplies
            // the configured minutes.
            ApplicationInstance applicationInstance =_allResources.add(new OsgiResource<ApplicationInstance>(bundleContext, ApplicationInstance.class));

            // Each pass waits up to a minute, applies any immediate-deletion request, and then
            // runs the blocked-job check with the minutes configured on the most recent device
            // session. A pass with no device session does nothing and leaves the countdown
            // untouched.
            while (true) {
                // One minute per wait, which is why the countdown is in minutes and drops by one
                // per pass.
                final int intervalMs = 60000;
                // Checking the flag before waiting means a request made while the previous pass
                // was running is handled without first sleeping a full minute.
                if (!deleteBlockedJobsNow) {
                    // wait must be called while holding the lock's monitor; otherwise Java throws
                    // IllegalMonitorStateException.
                    synchronized (waitLock) {
                        waitLock.wait(intervalMs);
                    }
                }

                // Checked again after the wait, because the wait may have ended through notify
                // rather than a timeout.
                if (deleteBlockedJobsNow) {
                    logger.debug("Request to delete blocked jobs immediately.");
                    // The flag is cleared through the synchronized setter; with false, the setter
                    // sends no notify.
                    setDeleteBlockedJobsNow(false);
                    // A countdown of 0 makes the next check cancel at once if a print or copy job
                    // is blocked, even when the configured minutes are negative.
                    deleteBlockedJobsMinsCount = 0;
                }

                if (applicationInstance != null) {
                    DeviceSession deviceSession = applicationInstance.getMostRecentDeviceSession();
                    if (deviceSession != null) {
                        checkJobsRequiringIntervention(queue, deviceSession.getDeleteBlockedJobsAfterMins());
                    }
                }
            }
        } catch(Throwable ex) {
            logger.error("Unexpected error running JobTracker: "+ex.getMessage(), ex);
        } finally {
            logger.debug("copy tracking done");
            _allResources.release();
        }
    }

    /**
     * Runs once per loop pass. It finds the first uncompleted print or copy job that needs
     * intervention and starts or continues the countdown; when the countdown reaches zero, it
     * cancels every uncompleted print and copy job. Trace with 3 configured minutes: pass 1 sets 3
     * and leaves 2, pass 2 leaves 1, pass 3 leaves 0, and pass 4 cancels and leaves -1. With 0
     * configured, the first pass cancels.
     */
    private void checkJobsRequiringIntervention(final Queue queue, final int configDeleteBlockedJobsAfterMins) {
        final String logPrefix = "checkJobsRequiringIntervention: ";
        // The feature is off only when both values are negative. A pending immediate request
        // (countdown 0) still goes ahead even when the configured minutes are negative.
        if (configDeleteBlockedJobsAfterMins < 0 && deleteBlockedJobsMinsCount < 0) {
            logger.debug(logPrefix + "Blocked jobs deletion feature is disabled.");
            return;
        }

        logger.debug("Checking for uncompleted jobs.");
        // Fetched again on every pass, so jobs added or completed since the last minute are taken
        // into account.
        JobOrdSet uncompletedJobs = queue.uncompletedJobs();
        // A missing or empty job set ends the check and resets the countdown, which also drops a
        // pending immediate request.
        if (uncompletedJobs == null || uncompletedJobs.values == null || uncompletedJobs.values.isEmpty()) {
            // No uncompleted jobs. If required, reset counter (should only be 
            // set to 0 if request for immediate job deletion was previously made).
            logger.debug("No uncompleted jobs.");
            if (deleteBlockedJobsMinsCount >= 0) {
                deleteBlockedJobsMinsCount = -1;
            }
            return;
        }

        logger.debug("Traversing uncompleted jobs.");
        XOAOrderedSet<Job> jobs = uncompletedJobs.values;
        Iterator<Job> iter = jobs.iterator();
        boolean requiresUserIntervention = false;
        // Stops at the first print or copy job that needs intervention; jobs after it are not
        // inspected in this loop.
        while (iter.hasNext()) {
            Job job = iter.next();
            long id = job.identity().id;
            logger.debug(logPrefix + "Job identity " + id + " is an uncompleted job.");
            
            // Jobs without a print or copy component are neither counted nor cancelled.
            if (!hasJobPrintComponent(job)) {
                continue;
            }
            logger.debug(logPrefix + "Job identity " + id + " has a print component.");

            // Either the job's external flag or its state's flag is enough.
            if (job.externalInterventionRequired() || job.jobState().interventionRequired) {
                logger.debug(logPrefix + "Job identity " + id + " requires intervention.");
                requiresUserIntervention = true;
                // Loaded only on the first sighting, so later passes keep counting down instead of
                // restarting.
                if (deleteBlockedJobsMinsCount == -1) {
                    logger.debug(logPrefix + "First appearance of a job requiring intervention. Initializing counter to " + configDeleteBlockedJobsAfterMins + " minute(s).");
                    deleteBlockedJobsMinsCount = configDeleteBlockedJobsAfterMins;
                }
                break;
            }
        }
        
        if (requiresUserIntervention) {
            // Cancels every uncompleted print or copy job, whether it is blocked or not.
            if (deleteBlockedJobsMinsCount <= 0) {
                logger.debug(logPrefix + "Deletion time out reached. Deleting all jobs with a print component.");
                // Uses a fresh iterator, because the first loop may have stopped partway through
                // the set.
                iter = jobs.iterator();
                while (iter.hasNext()) {
                    Job job = iter.next();
                    if (!hasJobPrintComponent(job)) {
                        continue;
                    }
                    try {
                        logger.debug("Deleting job identity " + job.identity().id + ", " + job.clientData());
                        // A failed cancel is logged and the loop moves on to the next job.
                        job.cancelJob();
                    } catch (CommonFailureEx ex) {
                        logger.warn(logPrefix + "Unable to delete job.", ex);
                    }
                }
            } else {
                logger.debug(logPrefix + "Yet to reach deletion time out.");
            }
            // Decremented on every blocked pass. After a cancellation, 0 becomes -1, so a job that
            // is still blocked on the next pass starts a fresh countdown.
            deleteBlockedJobsMinsCount--;
        } else {
            // The blocked job cleared before the countdown ran out, so the countdown is dropped.
            if (deleteBlockedJobsMinsCount > -1) {
                logger.debug("There are no longer uncompleted jobs requiring user intervention. Resetting counter.");
                deleteBlockedJobsMinsCount = -1;
            } else {
                logger.debug("There are no uncompleted jobs requiring user intervention.");
            }
        }
        logger.debug("Finished check for uncompleted jobs.");
    }

    /**
     * Decides by substring match: the job's client job type parameter must contain the name of the
     * print or copy log type. A missing parameter counts as no print component.
     */
    private boolean hasJobPrintComponent(final Job job) {
        String jobType = job.currentGraphBase().jobParameterSettings.get(JobParameter.JOB_CLIENT_JOB_TYPE_PARAM);
        
        if (jobType == null || (!jobType.contains(JobLogType.LOG_TYPE_JOB_PRINT.name()) && !jobType.contains(JobLogType.LOG_TYPE_JOB_COPY.name()))) {
            return false;
        }
        return true;
    }

    /**
     * Turns a print-impressions item into the price line its pages are charged at. The price line
     * is made of the first known paper size that fits the item's media size, whether the item is
     * duplex, and whether it is greyscale.
     */
    private static class GetPriceLine {
        ServerConnection.PriceLine run(PrintCountImpressionsPrinted printCountImpressionsPrinted) {
            // PaperSize: width and height
            net.xoaframework.mfptypes.PaperSize paperSize = printCountImpressionsPrinted.imageCharacteristics.values.get(MediaBaseCharacteristic.MEDIA_SIZE_CHAR);
            // Both dimensions are taken in whole millimetres before matching.
            int widthMM = paperSize.dimensions.w.getAsMM();
            int heightMM = paperSize.dimensions.h.getAsMM();

            // Plex information (duplex or single-sided)
            SimplePlex simplePlex = printCountImpressionsPrinted.imageCharacteristics.values.get(ImageAccountingCharacteristic.IMAGE_PLEX_USED_CHAR);
            // Only SP_DUPLEX counts as duplex; every other plex value is priced as single-sided.
            boolean duplex = simplePlex.equals(SimplePlex.SP_DUPLEX);
            
            // Color information
            Boolean imageColorUsed = printCountImpressionsPrinted.imageCharacteristics.values.get(ImageAccountingCharacteristic.IMAGE_COLOR_USED_CHAR);
            // Greyscale is the inverse of colour used; the Boolean is unboxed here.
            boolean grayscale = !imageColorUsed;

            if(logger.isDebugEnabled()) {
                logger.debug("Find price line for for width: " + widthMM + ", height: " + heightMM + ",duplex: " + duplex + ", grayscale: " + grayscale);
            }

            // find a matching paper size for the print queue item
            PaperSize matchingPaperSize = null;
            // PaperSize.values() is in declaration order and the first size that fits wins, so
            // that order decides between sizes that both fit.
            outer: for(PaperSize availablePaperSize: PaperSize.values()) {
                if(! availablePaperSize.fits(widthMM, heightMM)) {
                    continue;
                }
                if(logger.isDebugEnabled()) {
                    logger.debug("Found paper size: " + availablePaperSize);
                }
                matchingPaperSize = availablePaperSize;
                break outer;
            }
            // no suitable match? Fall back to A4.
            if(matchingPaperSize == null) {
                // When no size fits, the charge falls back to A4 and a warning is logged.
                matchingPaperSize = PaperSize.A4;
                logger.warn("No match for paper size width: " + widthMM + ", height: " + heightMM + ", using: " + matchingPaperSize);
            }
            // The enum constant's name becomes the price line's paper name.
            ServerConnection.PriceLine priceLine = new ServerConnection.PriceLine(matchingPaperSize.name(), duplex, grayscale);
            if(logger.isDebugEnabled()) {
                logger.debug("Using price-line: " + priceLine);
            }
            return priceLine;
        }
    }

    /**
     * Recursive debug dump of framework values. Structured types are walked field by field through
     * reflection, collections item by item, and value maps entry by entry. Nulls, size values,
     * enums and java.lang types end the recursion, and anything else is logged as unknown.
     */
    private static class DumpFields {
		void run(final int depth, final Object dataType)
		{
			if(dataType instanceof StructuredDataType) {
				Field fields[] = StructuredDataType.getInterestingFields(dataType.getClass());
				for(Field field: fields) {
					try {
		                // Indentation is two dashes per level, cut from a fixed dash string: depth
		                // 1 gives "--" and depth 3 gives "------".
		                logger.debug("---------------------------------".substring(0, depth*2) + " " + field.getName() + " = " + field.get(dataType));
                        // True for every field of reference type and false for primitive fields
                        // such as int, so only reference fields are descended into.
                        if(Object.class.isAssignableFrom(field.getType())) {
					        run(depth + 1, field.get(dataType));
                        }
					} catch (IllegalAccessException ex) {
		                // A field that cannot be read is logged as n/a, and the walk continues
		                // with the next field.
		                logger.error("---------------------------------".substring(0, depth*2) + " " + field.getName() + " = n/a");
					}
				}
			} else if(dataType instanceof Collection) {
				Collection<?> coll = (Collection<?>)dataType;
				for(Object collItem: coll) {
	                logger.debug("---------------------------------".substring(0, depth*2) + " " + collItem);
					run(depth+1, collItem);
				}
			} else if(dataType instanceof ValueMap) {
				ValueMap map = (ValueMap)dataType;
				for(Map.Entry<?, ?> entry: map.allEntries()) {
	                logger.debug("---------------------------------".substring(0, depth*2) + " " + entry.getKey() + " = " + entry.getValue());
					run(depth+1, entry.getValue());
				}
			} else {
				// Accepted leaf values end the recursion without further logging.
				if(dataType == null
						|| dataType instanceof UniversalSizeValue
						|| dataType instanceof DynamicEnum
						|| dataType instanceof Enum
						|| dataType.getClass().getPackage().getName().equals("java.lang")) {
						// ok
				} else {
	                logger.error("---------------------------------".substring(0, depth*2) + " unknown data type");
				}
			}
		}
	}

    /**
     * Static and synchronized, so callers from any thread are serialised on the class. With true,
     * it notifies one thread waiting on waitLock, so run starts a pass at once; if no thread is
     * waiting, the flag still makes the next pass skip its wait. With false, it only clears the
     * flag.
     */
    public static synchronized void setDeleteBlockedJobsNow(boolean deleteBlockedJobsNow) {
        JobTracker.deleteBlockedJobsNow = deleteBlockedJobsNow;
        if (JobTracker.deleteBlockedJobsNow) {
            // Like wait, notify needs the lock's monitor to be held.
            synchronized (waitLock) {
                waitLock.notify();
            }
        }
    }
}
