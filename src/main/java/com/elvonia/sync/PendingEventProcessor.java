package com.elvonia.sync;

import com.elvonia.app.LogHolder;
import com.elvonia.data.FormHandler;
import com.elvonia.data.PendingEventStore;
import com.elvonia.download2.AppConstants;
import com.elvonia.download2.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingEventProcessor {

    private final Object lock = new Object();
    private SyncManager eventHandler;

    private static PendingEventProcessor instance;
    private static Logger logger;
    private static String installId;

    /**
     * The shared instance is created once, but installId and logger are refreshed on every call
     * before processing.
     */
    public static void start() {
        if (instance == null)
            instance = new PendingEventProcessor();
			
		installId = LogHolder.getLogger().getPreferences().getInstallId();
		logger = LogHolder.getLogger().getLog();
        instance.processPendingEvents();
    }

    public void processPendingEvents() {
        
        String json = "";
        String dispatched = null;
        boolean hasForms = false;
		JSONObject jsonObj = null;

        if (this.eventHandler == null) this.eventHandler = new SyncManager();

        // The lock stops two calls on the same instance from draining the store at the same time.
        synchronized (this.lock) {
            do {
                json = PendingEventStore.getPendingEventsJson();
				
				// When a sync becomes active, the fetched event stays in the store.
				if (AppConstants.SyncFlags.active) return;
				// An event that the dispatch left open (one of the page's own) stays for the page.
				if (json.length() > 0 && json.equals(dispatched)) break;

                try {

                    // With no pending events, forms are downloaded, and the loop repeats while
                    // downloadForms returns true.
                    if (json.length() <= 0) {
						hasForms = FormHandler.downloadForms();
                    } else {
                        
                        jsonObj = new JSONObject(json);
                        // A data file that is not JSON, such as <html> or Unauthorized, parses as a
                        // bare word that no handler can read; it is dropped like a cut-short event.
                        if (jsonObj.opt("event_data") instanceof String) throw new JSONException("invalid json");

						String eventName = jsonObj.getString("name");

						if (eventName.startsWith("sync"))
						{
							String blob = PendingEventStore.getPendingEventData(jsonObj.getString("id"));
							SyncUtil.processTextFile(blob);
							// The sync event is removed only if an active sync did not cut
							// processing short. continue jumps to the loop test, which passes
							// because json is non-empty.
							if (!AppConstants.SyncFlags.active) {
								PendingEventStore.removePendingEvent(jsonObj.getString("id"));
								continue;
							}
							else
								return;
						}
						else
						{
							if (eventName.contains("objectsmodified"))
							{
								// objectsmodified events from another install are removed, yet
								// still dispatched below.
								if (!eventName.equals("objectsmodified-" + installId))
								{
									PendingEventStore.removePendingEvent(jsonObj.getString("id"));
								}
                            }
							eventHandler.dispatchSyncEvent(jsonObj);
							dispatched = json;
						}
                    }

					if (LogHolder.getLogger().getPlatform().isSyncStopped()) {
						json = null;
						hasForms = false;
					}
                } catch (JSONException jse) {

                    jse.printStackTrace();
                    logger.error("invalid json");
                    // The store writes the id first, as { "id":"<id>", ...; an event that cannot be
                    // read is removed so that it does not stop every later run.
                    PendingEventStore.removePendingEvent(json.split("\"")[3]);
                    break;
                }

            } while((json != null && json.length() > 0) || hasForms);
        }

        if (jsonObj != null)
            logger.error(jsonObj.toString());
    }
}
