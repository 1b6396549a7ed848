/*
 * Synchronizes a journal between the device's local store and a remote journal web service. run
 * logs the stored user in through checkLogin. For non-admin users it then pushes each queued
 * definition through uploadData, stopping at the first failure, and afterwards rebuilds local
 * projects, definitions, properties, maps, tiles and markers from the server through downloadData.
 * Both phases hold a partial wake lock, report progress to the listener, and record the last
 * exception in a field read by getError instead of throwing. Uploads run inside a server
 * transaction whose id is persisted on the definition, so an interrupted upload continues that
 * transaction on a later run.
 */
package ch.renlevio.rbp.journal_lib;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.PowerManager;

import ch.renlevio.rbp.journal_lib.exceptions.WrongLoginException;
import ch.renlevio.rbp.journal_lib.listeners.OnSynchronizerListener;
import ch.renlevio.rbp.journal_lib.models.DefinitionModel;
import ch.renlevio.rbp.journal_lib.models.EntryMapMarkerModel;
import ch.renlevio.rbp.journal_lib.models.EntryMapModel;
import ch.renlevio.rbp.journal_lib.models.EntryModel;
import ch.renlevio.rbp.journal_lib.models.HostModel;
import ch.renlevio.rbp.journal_lib.models.MapMarkerModel;
import ch.renlevio.rbp.journal_lib.models.MapModel;
import ch.renlevio.rbp.journal_lib.models.MapTileModel;
import ch.renlevio.rbp.journal_lib.models.MediaModel;
import ch.renlevio.rbp.journal_lib.models.ProjectModel;
import ch.renlevio.rbp.journal_lib.models.PropertyModel;
import ch.renlevio.rbp.journal_lib.models.UserModel;
import ch.renlevio.rbp.journal_lib.views.MapViewMarker;
import ch.renlevio.ws.common.HttpJsonClient;
import ch.renlevio.ws.rbp_journal_offline.CheckAppVersionRequest;
import ch.renlevio.ws.rbp_journal_offline.CheckAppVersionResponse;
import ch.renlevio.ws.rbp_journal_offline.Choice;
import ch.renlevio.ws.rbp_journal_offline.Consumer;
import ch.renlevio.ws.rbp_journal_offline.Definition;
import ch.renlevio.ws.rbp_journal_offline.EndJournalTransactionRequest;
import ch.renlevio.ws.rbp_journal_offline.EndJournalTransactionResponse;
import ch.renlevio.ws.rbp_journal_offline.Entry;
import ch.renlevio.ws.rbp_journal_offline.EntryOfflineMapMarker;
import ch.renlevio.ws.rbp_journal_offline.GetJournalDataRequest;
import ch.renlevio.ws.rbp_journal_offline.GetJournalDataResponse;
import ch.renlevio.ws.rbp_journal_offline.GetOfflineMapMarkerRequest;
import ch.renlevio.ws.rbp_journal_offline.GetOfflineMapMarkerResponse;
import ch.renlevio.ws.rbp_journal_offline.GetOfflineMapRequest;
import ch.renlevio.ws.rbp_journal_offline.GetOfflineMapResponse;
import ch.renlevio.ws.rbp_journal_offline.Host;
import ch.renlevio.ws.rbp_journal_offline.LoginByCredentialsRequest;
import ch.renlevio.ws.rbp_journal_offline.LoginByCredentialsResponse;
import ch.renlevio.ws.rbp_journal_offline.MetaChoice;
import ch.renlevio.ws.rbp_journal_offline.OfflineMap;
import ch.renlevio.ws.rbp_journal_offline.OfflineMapMarker;
import ch.renlevio.ws.rbp_journal_offline.OfflineMapTile;
import ch.renlevio.ws.rbp_journal_offline.Project;
import ch.renlevio.ws.rbp_journal_offline.Property;
import ch.renlevio.ws.rbp_journal_offline.SetJournalEntryMapRequest;
import ch.renlevio.ws.rbp_journal_offline.SetJournalEntryMapResponse;
import ch.renlevio.ws.rbp_journal_offline.SetJournalEntryRequest;
import ch.renlevio.ws.rbp_journal_offline.SetJournalEntryResponse;
import ch.renlevio.ws.rbp_journal_offline.StartJournalTransactionRequest;
import ch.renlevio.ws.rbp_journal_offline.StartJournalTransactionResponse;
import ch.renlevio.ws.rbp_journal_offline.State;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.acra.util.Installation;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instance fields carry state between calls: the upload queue filled by addUploadDefinitionId and
 * read by run and uploadData, the last recorded error, and the byte total that attachment progress
 * divides by.
 */
public class Synchronizer {

    /**
     * Web-service client for the journal-offline endpoint, built once in the constructor; all
     * remote calls except the attachment post and the raw map, tile and marker file downloads go
     * through it.
     */
    private Consumer consumer = null;
    private Context context = null;
    /**
     * Last error stored by handleException; each later failure overwrites it and nothing in this
     * class resets it, so it may still hold an earlier failure after a later successful call.
     */
    private Exception exception = null;
    /**
     * Definition ids queued for upload, kept in insertion order without duplicates; besides
     * driving the loop in run it is summed over in uploadData to size the overall progress of the
     * whole queue.
     */
    private List<Integer> uploadDefinitionIds = new ArrayList<Integer>();
    private OnSynchronizerListener listener = null;
    /**
     * Byte length of the multipart body of the attachment being sent, set before each post and
     * read by the transfer callback to turn bytes sent into a percentage.
     */
    private long totalSize = 0;

    /**
     * Builds the JSON client for host URL plus the journal-offline path. Connecting may take up to
     * 12 seconds, and a socket timeout of 0 means reads wait without limit in Apache HttpClient.
     * Every request made through this client carries the user agent and installation id headers
     * built below, which also requires context to be set first, as it is.
     */
    public Synchronizer(Context context, HostModel host) throws Exception {
        this.context = context;
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 12000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 0;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpJsonClient client = new HttpJsonClient(httpClient, host.getURL() + "/rbp/ws/journal-offline");
        client.addHeader("User-Agent", this.getUserAgent());
        client.addHeader("Installation-ID", this.getInstallationId());
        this.consumer = new Consumer(client);
    }

    /**
     * The listener receives progress percentages, status messages and the per-entry upload counts
     * sent by uploadData.
     */
    public void setOnSynchronizerListener(OnSynchronizerListener listener) {
        this.listener = listener;
    }

    /**
     * Adds a definition to the upload queue; indexOf compares with equals, so an Integer of the
     * same value already queued is ignored and each definition is uploaded at most once per run.
     */
    public void addUploadDefinitionId(Integer id) {
        if (this.uploadDefinitionIds.indexOf(id) < 0) this.uploadDefinitionIds.add(id);
    }

    /**
     * Asks the server whether the running app version is current. Any host list in the reply is
     * passed to the host store through fill and then persisted with save, as a side effect of the
     * check. Returns the download URL when the server says the version is not the newest,
     * otherwise null. Unlike the other calls it throws on failure instead of recording the error.
     */
    public String getRequiredMarketUpdateLink() throws Exception {
        if (this.consumer == null) throw new Exception("consumer is NULL");
        CheckAppVersionRequest request = this.consumer.checkAppVersion();
        request.setVersion(this.context.getAppVersion());
        CheckAppVersionResponse response = request.send();
        List<Host> hosts = response.getHosts();
        if (hosts != null) {
            this.context.host().fill(hosts);
            this.context.host().save();
        }
        return !response.getIsNewest() ? response.getDownloadUrl() : null;
    }

    /**
     * Login uses the credentials stored on the context user; the returned model only signals
     * success, and the admin flag is read from the stored user. Admins get true at once, with no
     * upload or download. Otherwise queued definitions are uploaded in queue order, and the first
     * false aborts with false, leaving later definitions and the download untouched. The download
     * runs only after every upload succeeded, and its result becomes the result of run.
     */
    public boolean run() {
        boolean success = false;
        UserModel user = this.context.getUser();
        if (this.checkLogin(user.getUsername(), user.getPassword()) != null) {
            if (user.getIsAdmin()) {
                success = true;
            } else {
                if (this.uploadDefinitionIds.size() > 0) {
                    for (Integer definitionId : this.uploadDefinitionIds) {
                        if (!this.uploadData(definitionId)) return success;
                    }
                }
                success = this.downloadData();
            }
        }
        return success;
    }

    /**
     * Returns the last recorded exception, or null if none was ever recorded; it explains a false
     * from run or a null from checkLogin.
     */
    public Exception getError() {
        return this.exception;
    }

    /**
     * Sends one definition's local entries, their attachments and their map extracts to the server
     * within one journal transaction, then ends the transaction and removes the local entries.
     * Returns true only when every step, including ending the transaction, succeeded; any
     * exception is recorded and gives false. Items already flagged synchronized are not sent
     * again, so a later attempt resumes where the last one stopped, inside the same transaction.
     */
    @SuppressLint("Wakelock")
    private boolean uploadData(Integer definitionId) {
        boolean success = false;
        // A partial wake lock keeps the CPU running while the screen may turn off; it is acquired
        // before the try block and released in finally, so every exit path frees it.
        final PowerManager powerManager = (PowerManager) Context.getInstance().getAndroidContext().getSystemService(android.content.Context.POWER_SERVICE);
        PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "JournalApp");
        wl.acquire();
        String overallProgressTag = "sync-upload-data";
        this.progressBarStart(overallProgressTag);
        try {
            if (this.consumer == null) throw new Exception("consumer is NULL");
            DefinitionModel definition = this.context.definition().getById(definitionId);
            // A stored transaction id means an earlier upload started but did not finish; it is
            // reused so the server continues that transaction. Only when none is stored is a new
            // one started, and its id is saved at once, before any entry is sent, so a failure
            // later still leaves the id on the definition.
            if (definition.getTransactionId() == null || definition.getTransactionId().length() == 0) {
                StartJournalTransactionRequest startOfflineTransactionRequest = this.consumer.startJournalTransaction();
                startOfflineTransactionRequest.setDefinitionId(definitionId);
                StartJournalTransactionResponse startOfflineTransactionResponse = startOfflineTransactionRequest.send();
                this.handleState(startOfflineTransactionResponse.getState());
                if (!startOfflineTransactionResponse.getSuccess()) throw new Exception("cannot start new transaction");
                definition.setTransactionId(startOfflineTransactionResponse.getTransactionId());
                this.context.definition().save(definition);
            }
            String transactionId = definition.getTransactionId();
            List<EntryModel> entries = this.context.entry().getByDefinition(definition);
            // overall sums entries, media and entry maps of every queued definition, not only this
            // one, while current starts at 0 for each definition. Example: two queued definitions
            // with 10 items each give overall 20, and the bar for each definition runs from 0 to
            // 45 percent.
            float current = 0, overall = 0;
            if (this.uploadDefinitionIds.size() > 0) {
                for (Integer dId : this.uploadDefinitionIds) {
                    DefinitionModel def = this.context.definition().getById(dId);
                    overall += this.context.entry().getCountByDefinition(def);
                    overall += this.context.media().getCountByDefinition(def);
                    overall += this.context.entryMap().getCountByDefinition(def);
                }
            }
            int index = 0;
            // Reports entries done against the total for this definition, starting at 0 and raised
            // after each entry together with its attachments and maps.
            this.listener.onItemUploadStats(index, entries.size());
            for (EntryModel entry : entries) {
                // The percentage is taken before current is raised, so the first item shows 0.
                // Example: overall 8, third item gives 100 / 8 * 2 = 25.
                int value = (int) (100f / overall * current);
                current++;
                // An entry already marked synchronized is not sent again, but its attachments and
                // maps below are still checked and sent when needed.
                if (entry.getIsSynchronized()) {
                    this.progressBarUp(overallProgressTag, value, "skip entry " + entry.getNumber() + "... already uploaded", true);
                } else {
                    this.progressBarUp(overallProgressTag, value, "upload entry " + entry.getNumber(), true);
                    Entry wsEntry = new Entry();
                    wsEntry.setDefinitionId(entry.getDefinitionId());
                    wsEntry.setOfflineNumber(entry.getNumber());
                    // The creation time is sent as whole seconds since the epoch, cast to int and
                    // turned into a string. Example: 12,345,678 ms becomes "12345".
                    wsEntry.setTimestamp(String.valueOf((int)(entry.getCreatedAt().getTime() / 1000)));
                    JSONObject o = entry.getData();
                    // Only non-empty data produces meta choices; an entry without data is sent
                    // with none set.
                    if (o != null && o.length() > 0) {
                        List<MetaChoice> wsMetaChoices = new ArrayList<MetaChoice>();
                        Iterator i = o.keys();
                        while (i.hasNext()) {
                            String key = (String) i.next();
                            MetaChoice wsMetaChoice = new MetaChoice();
                            // Each key of the entry data is a property id, and its value is an
                            // array of chosen values. A single value is sent as it is, and several
                            // are joined with commas, e.g. ["3","7"] or [3,7] becomes "3,7".
                            wsMetaChoice.setPropertyId(Integer.valueOf(key));
                            JSONArray a = o.getJSONArray(key);
                            if (a.length() == 1) {
                                wsMetaChoice.setChoice(a.getString(0));
                            } else {
                                // For an empty array the choice becomes the empty string, because
                                // the joining loop starts at index 1 and does not run.
                                String choice = a.length() > 0 ? a.getString(0) : "";
                                for (int n = 1; n < a.length(); n++) choice += "," + a.getString(n);
                                wsMetaChoice.setChoice(choice);
                            }
                            wsMetaChoices.add(wsMetaChoice);
                        }
                        wsEntry.setMetaChoices(wsMetaChoices);
                    }
                    SetJournalEntryRequest setJournalOfflineEntryRequest = this.consumer.setJournalEntry();
                    setJournalOfflineEntryRequest.setEntry(wsEntry);
                    setJournalOfflineEntryRequest.setTransactionId(transactionId);
                    SetJournalEntryResponse setJournalOfflineEntryResponse = setJournalOfflineEntryRequest.send();
                    this.handleState(setJournalOfflineEntryResponse.getState());
                    // The entry is flagged and saved right after its own successful send, so if a
                    // later item fails it stays marked and is skipped next time. A failed response
                    // throws and ends this definition's upload with false.
                    if (setJournalOfflineEntryResponse.getSuccess()) {
                        entry.setIsSynchronized(true);
                        this.context.entry().save(entry);
                    } else throw new Exception("synchronize entry " + entry.getNumber() + " failed");
                }
                // Every attachment is counted in the progress, whether or not it still needs
                // sending.
                List<MediaModel> medias = this.context.media().getByEntry(entry);
                if (medias != null && medias.size() > 0) {
                    for (MediaModel media : medias) {
                        value = (int) (100f / overall * current);
                        current++;
                        this.progressBarUp(overallProgressTag, value, "\tattachment " + media.getFilename(), true);
                        if (!media.getIsSynchronized()) {
                            File file = this.context.media().getFile(media);
                            // A missing file is marked synchronized so it no longer holds up the
                            // transaction; that attachment is then never sent.
                            if (file.exists()) {
                                // uploadMedia marks and saves the media itself on HTTP 200 and
                                // rethrows after its retries fail, which aborts the whole
                                // definition.
                                this.uploadMedia(transactionId, entry.getNumber(), media, file);
                            } else {
                                this.progressBarUp(overallProgressTag, value, "\tfile has been deleted on the device!", true);
                                media.setIsSynchronized(true);
                                this.context.media().save(media);
                            }
                        }
                    }
                }
                // Only extracts not yet synchronized count toward progress here; synchronized ones
                // pass without a message.
                List<EntryMapModel> entryMaps = this.context.entryMap().getSavedByEntryId(entry.getId());
                for (EntryMapModel entryMap : entryMaps) {
                    if (!entryMap.getIsSynchronized()) {
                        MapTileModel mapTileModel = this.context.mapTile().getByEntryMap(entryMap);
                        value = (int) (100f / overall * current);
                        current++;
                        this.progressBarUp(overallProgressTag, value, "\tupload map " + entryMap.getId(), true);
                        // Without a tile the extract is not sent and stays flagged unsynchronized,
                        // and the upload carries on with the next one.
                        if (mapTileModel == null) continue;
                        SetJournalEntryMapRequest setJournalEntryMapRequest = this.consumer.setJournalEntryMap();
                        setJournalEntryMapRequest.setTransactionId(transactionId);
                        setJournalEntryMapRequest.setOfflineNumber(entry.getNumber());
                        setJournalEntryMapRequest.setOfflineMapId(entryMap.getMapId());
                        setJournalEntryMapRequest.setOfflineMapNumber(entryMap.getNumber());
                        RectF extract = entryMap.getExtract();
                        // The position is the tile's offset plus the extract's top-left corner,
                        // with negative corners clamped to 0; without an extract only the tile
                        // offset is sent. Example: tile offset (512, 256) and extract left -10,
                        // top 40 give (512, 296).
                        setJournalEntryMapRequest.setPositionX(mapTileModel.getOffsetX() + (extract == null ? 0 : (int) Math.max(extract.left, 0)));
                        setJournalEntryMapRequest.setPositionY(mapTileModel.getOffsetY() + (extract == null ? 0 : (int) Math.max(extract.top, 0)));
                        float[] tileSize = this.context.mapTile().getSize(mapTileModel);
                        // Width and height are sent only with an extract and are capped at
                        // tileSize[0] and tileSize[1]. Example: a 300 by 500 extract on a 256 by
                        // 256 tile is sent as 256 by 256.
                        if (extract != null) {
                            setJournalEntryMapRequest.setWidth((int) Math.min(extract.width(), tileSize[0]));
                            setJournalEntryMapRequest.setHeight((int) Math.min(extract.height(), tileSize[1]));
                        }
                        List<EntryOfflineMapMarker> rbpEntryMapMarkers = new ArrayList<EntryOfflineMapMarker>();
                        List<EntryMapMarkerModel> entryMapMarkers = this.context.entryMapMarker().getByEntryMapId(entryMap.getId());
                        for (EntryMapMarkerModel entryMapMarker : entryMapMarkers) {
                            EntryOfflineMapMarker rbpMapMarker = new EntryOfflineMapMarker();
                            rbpMapMarker.setOfflineMapMarkerId(entryMapMarker.getMapMarkerId());
                            // Marker positions are stored relative to the tile and become map
                            // coordinates by adding the tile offset, like the extract position
                            // above.
                            rbpMapMarker.setX(mapTileModel.getOffsetX() + entryMapMarker.getLeft());
                            rbpMapMarker.setY(mapTileModel.getOffsetY() + entryMapMarker.getTop());
                            float[] size = this.context.mapMarker().getSize(entryMapMarker.getMapMarkerId());
                            // The effective size is the marker image size divided by the entry
                            // map's scale, truncated to int; when getSize does not return a pair
                            // the size fields stay unset. Example: a 64 by 64 marker at scale 2
                            // gives 32 by 32.
                            if (size.length == 2) {
                                rbpMapMarker.setEffectiveWidth((int) (size[0] / entryMap.getScale()));
                                rbpMapMarker.setEffectiveHeight((int) (size[1] / entryMap.getScale()));
                            }
                            rbpEntryMapMarkers.add(rbpMapMarker);
                        }
                        setJournalEntryMapRequest.setMarkers(rbpEntryMapMarkers);
                        SetJournalEntryMapResponse setJournalEntryMapResponse = setJournalEntryMapRequest.send();
                        this.handleState(setJournalEntryMapResponse.getState());
                        if (setJournalEntryMapResponse.getSuccess()) {
                            entryMap.setIsSynchronized(true);
                            this.context.entryMap().save(entryMap);
                        } else
                            throw new Exception("map " + entryMap.getId() + " on entry " + entry.getNumber() + " failed");
                    }
                }
                this.listener.onItemUploadStats(++index, entries.size());
            }
            // The transaction is ended only after every entry, attachment and map went through. On
            // success the stored id is cleared and every local entry of this definition is
            // removed, including those skipped as already synchronized; on failure the id stays
            // for the next run.
            EndJournalTransactionRequest endJournalOfflineTransactionRequest = this.consumer.endJournalTransaction();
            endJournalOfflineTransactionRequest.setTransactionId(transactionId);
            EndJournalTransactionResponse endJournalOfflineTransactionResponse = endJournalOfflineTransactionRequest.send();
            this.handleState(endJournalOfflineTransactionResponse.getState());
            if (endJournalOfflineTransactionResponse.getSuccess()) {
                definition.setTransactionId(null);
                this.context.definition().save(definition);
                for (EntryModel entry : entries) this.context.entry().remove(entry);
            } else throw new Exception("finishing transaction failed");
            success = true;
        } catch (Exception x) {
            this.handleException(x);
        } finally {
            this.progressBarStop(overallProgressTag);
            wl.release();
        }
        return success;
    }

    @SuppressLint("Wakelock")
    private boolean downloadData() {
        boolean success = false;
        final PowerManager powerManager = (PowerManager) Context.getInstance().getAndroidContext().getSystemService(android.content.Context.POWER_SERVICE);
        PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "JournalApp");
        wl.acquire();
        String overallProgressTag = "sync-load-data";
        try {
            if (this.consumer == null) throw new Exception("consumer is NULL");
            int screenWidth = this.context.getAndroidContext().getResources().getDisplayMetrics().widthPixels;
            int screenHeight = this.context.getAndroidContext().getResources().getDisplayMetrics().heightPixels;
            int markerSize;
            // Marker images are requested at 128 pixels when the shorter screen side exceeds 800
            // pixels, otherwise at 64. Example: 1080 by 1920 gives 128, 720 by 1280 gives 64, and
            // a square 1200 by 1200 screen matches neither strict comparison and gives 64.
            if ((screenHeight > screenWidth && screenWidth > 800) ||
                    (screenWidth > screenHeight && screenHeight > 800)
                    ) {
                markerSize = 128;
            } else {
                markerSize = 64;
            }
            GetJournalDataRequest mobileRequest = this.consumer.getJournalData();
            mobileRequest.setMapMarkerDimension(markerSize);
            if (mobileRequest == null) throw new Exception("getJournalOfflineData of consumer returned NULL");
            GetJournalDataResponse mobileData = mobileRequest.send();
            // overall counts projects, definitions, maps and every map's tiles (tile count X times
            // Y), so one bar covers the whole download. Example: 2 projects and one definition
            // with one 3 by 4 map give 2 + 1 + 1 + 12 = 16.
            float current = 0, overall = mobileData.getProjects().size();
            for (Definition rbpDefinition : mobileData.getDefinitions()) {
                overall++;
                for (OfflineMap m : rbpDefinition.getOfflineMaps()) {
                    overall++;
                    overall += m.getTileCountX() * m.getTileCountY();
                }
            }
            // The state is checked before anything local is touched, so a refused request leaves
            // the stored data as it was.
            this.handleState(mobileData.getState());
            // Local data is emptied only after the response arrived and passed the state check;
            // projects, definitions and properties below are then written from scratch.
            this.clearData();
            for (Project rbpProject : mobileData.getProjects()) {
                int value = (int) (100f / overall * current);
                current++;
                this.progressBarUp(overallProgressTag, value, "create project " + rbpProject.getName(), true);
                ProjectModel p = new ProjectModel();
                p.setName(rbpProject.getName());
                p.setLocation(rbpProject.getCity());
                p.setId(rbpProject.getId());
                this.context.project().save(p);
            }
            for (Definition rbpDefinition : mobileData.getDefinitions()) {
                int value = (int) (100f / overall * current);
                current++;
                this.progressBarUp(overallProgressTag, value, "create definition " + rbpDefinition.getName(), true);
                // A definition still found by getById is updated in place, so fields not set here
                // keep their stored values; otherwise a new model is filled.
                DefinitionModel d = this.context.definition().getById(rbpDefinition.getId());
                if (d == null) d = new DefinitionModel();
                d.setName(rbpDefinition.getName());
                d.setId(rbpDefinition.getId());
                d.setProjectId(rbpDefinition.getProjectId());
                d.setTitlePropertyId(rbpDefinition.getOfflineTitlePropertyId());
                d.setIsMapEnabled(rbpDefinition.getIsOfflineMapEnabled());
                this.context.definition().save(d);
                for (Property rbpProperty : rbpDefinition.getProperties()) {
                    PropertyModel p = new PropertyModel();
                    p.setId(rbpProperty.getId());
                    p.setOrd(rbpProperty.getOrd());
                    // map the web service property type onto the local property type
                    switch (rbpProperty.getType()) {
                        case 1:
                            p.setType(PropertyModel.TYPE_CHOICE);
                            break;
                        case 2:
                            p.setType(PropertyModel.TYPE_MULTICHOICE);
                            break;
                        case 4:
                            p.setType(PropertyModel.TYPE_DATE);
                            break;
                        case 5:
                            p.setType(PropertyModel.TYPE_LONG_TEXT);
                            break;
                        // Any type code other than 1, 2, 4 and 5 is stored as plain text.
                        default:
                            p.setType(PropertyModel.TYPE_TEXT);
                            break;
                    }
                    p.setIsAutocomplete(rbpProperty.getIsAutocomplete());
                    p.setAutocompleteAfterChars(rbpProperty.getAutocompleteAfterChars());
                    // Every property is stored as not required, whatever the server sends.
                    p.setRequired(false);
                    p.setName(rbpProperty.getName());
                    p.setDefinitionId(d.getId());
                    // Choices are stored as a JSON array of objects with a string id and a name,
                    // for example [{"id":"7","name":"Red"}]; the array stays empty when the server
                    // sends none.
                    JSONArray j = new JSONArray();
                    if (rbpProperty.getChoices() != null) {
                        for (Choice rbpChoice : rbpProperty.getChoices()) {
                            JSONObject choice = new JSONObject();
                            choice.put("id", String.valueOf(rbpChoice.getId()));
                            choice.put("name", rbpChoice.getName());
                            j.put(choice);
                        }
                    }
                    p.setChoices(j);
                    this.context.property().save(p);
                }
                // All maps of the definition are disabled first; each map still delivered is saved
                // below as active again, so maps the server no longer sends stay disabled.
                this.context.map().disableByDefinitionId(rbpDefinition.getId());
                int pos = 0;
                for (OfflineMap rbpOfflineMap : rbpDefinition.getOfflineMaps()) {
                    value = (int) (100f / overall * current);
                    current++;
                    this.progressBarUp(overallProgressTag, value, "map " + rbpOfflineMap.getName(), true);
                    // The map image is fetched when no map was stored, when the stored checksum
                    // differs, or, from the check after getFile, when the file is missing; only a
                    // stored map with the same checksum and an existing file is kept.
                    boolean downloadMap = true;
                    MapModel existingMapModel = this.context.map().getById(rbpOfflineMap.getId());
                    MapModel m = new MapModel();
                    if (existingMapModel != null) {
                        if (!existingMapModel.getChecksum().equals(rbpOfflineMap.getChecksum())) {
                            downloadMap = true;
                        } else {
                            downloadMap = false;
                        }
                    }
                    m.setId(rbpOfflineMap.getId());
                    m.setName(rbpOfflineMap.getName());
                    m.setDescription(rbpOfflineMap.getDescription());
                    m.setDefinitionId(d.getId());
                    m.setIsActive(true);
                    m.setChecksum(rbpOfflineMap.getChecksum());
                    // Positions follow the server's order within the definition, starting at 0.
                    m.setPosition(pos++);
                    m.setWidth(rbpOfflineMap.getWidth());
                    m.setHeight(rbpOfflineMap.getHeight());
                    m.setTileCountX(rbpOfflineMap.getTileCountX());
                    m.setTileCountY(rbpOfflineMap.getTileCountY());
                    File f = this.context.map().getFile(m);
                    if (!f.exists() || downloadMap) {
                        downloadMap = true;
                    } else {
                        downloadMap = false;
                    }
                    // Map details are requested even when the image is current, because the tile
                    // list and the image download URL come only from this response.
                    GetOfflineMapRequest offlineMapRequest = this.consumer.getOfflineMap();
                    offlineMapRequest.setId(rbpOfflineMap.getId());
                    GetOfflineMapResponse offlineMapResponse = offlineMapRequest.send();
                    String downloadPath = offlineMapResponse.getOfflineMap().getDownloadUrl();
                    if (downloadMap) this.downloadAndSaveFile(downloadPath, f, rbpOfflineMap.getName());
                    int mapTilePos = 1;
                    int mapTileCount = offlineMapResponse.getTiles().size();
                    for (OfflineMapTile rbpMapTile : offlineMapResponse.getTiles()) {
                        value = (int) (100f / overall * current);
                        current++;
                        this.progressBarUp(overallProgressTag, value, "map " + rbpOfflineMap.getName() + " " + String.valueOf(mapTilePos) + "/" + String.valueOf(mapTileCount), false);
                        boolean downloadTile = true;
                        // Tiles are matched by map id and grid position. A saved tile is kept only
                        // when its checksum matches and the whole map was not fetched again; a new
                        // tile, a changed one or a missing file is downloaded.
                        MapTileModel savedModel = this.context.mapTile().getByPosition(m.getId(), rbpMapTile.getPosX(), rbpMapTile.getPosY());
                        MapTileModel mt = new MapTileModel();
                        if (savedModel != null) {
                            if (!downloadMap && savedModel.getChecksum().equals(rbpMapTile.getChecksum())) {
                                downloadTile = false;
                            } else {
                                downloadTile = true;
                            }
                        }
                        mt.setMapId(m.getId());
                        mt.setPosX(rbpMapTile.getPosX());
                        mt.setPosY(rbpMapTile.getPosY());
                        mt.setOffsetX(rbpMapTile.getOffsetX());
                        mt.setOffsetY(rbpMapTile.getOffsetY());
                        mt.setChecksum(rbpMapTile.getChecksum());
                        // The tile record is written on every sync, even when its file is kept.
                        this.context.mapTile().save(mt);
                        File tileFile = this.context.mapTile().getFile(mt.getId());
                        if (downloadTile || !tileFile.exists()) {
                            this.downloadAndSaveFile(rbpMapTile.getDownloadUrl(), tileFile, rbpOfflineMap.getName());
                        }
                        mapTilePos++;
                    }
                    // The map record is saved after its tiles, which marks it active again.
                    this.context.map().save(m);
                }
                // Marker images are fetched for new markers, markers whose checksum changed and
                // markers whose image file is missing; one response supplies both the normal and
                // the selected image.
                for (OfflineMapMarker rbpOfflineMapMarker : rbpDefinition.getOfflineMapMarkers()) {
                    boolean downloadMapMarker = true;
                    MapMarkerModel mapMarker = this.context.mapMarker().getById(rbpOfflineMapMarker.getId());
                    if (mapMarker == null) {
                        mapMarker = new MapMarkerModel();
                    } else {
                        if (!mapMarker.getChecksum().equals(rbpOfflineMapMarker.getChecksum())) {
                            downloadMapMarker = true;
                        } else {
                            downloadMapMarker = false;
                        }
                    }
                    mapMarker.setId(rbpOfflineMapMarker.getId());
                    mapMarker.setIsSingle(rbpOfflineMapMarker.getIsSingle());
                    mapMarker.setName(rbpOfflineMapMarker.getName());
                    mapMarker.setOffsetX(rbpOfflineMapMarker.getOffsetX());
                    mapMarker.setOffsetY(rbpOfflineMapMarker.getOffsetY());
                    // An empty border colour falls back to red; a non-empty one goes to
                    // Color.parseColor, which throws IllegalArgumentException on an unknown
                    // format, and that ends the download with the error recorded.
                    if (rbpOfflineMapMarker.getLabelBorderColor().length() > 0) {
                        mapMarker.setLabelBorderColor(Color.parseColor(rbpOfflineMapMarker.getLabelBorderColor()));
                    } else {
                        mapMarker.setLabelBorderColor(Color.RED);
                    }
                    // Only the five known positions are copied; any other value leaves the model's
                    // current position as it is.
                    switch (rbpOfflineMapMarker.getLabelPosition()) {
                        case MapViewMarker.LABEL_POSITION_CENTER:
                            mapMarker.setLabelPosition(MapViewMarker.LABEL_POSITION_CENTER);
                            break;
                        case MapViewMarker.LABEL_POSITION_TOP:
                            mapMarker.setLabelPosition(MapViewMarker.LABEL_POSITION_TOP);
                            break;
                        case MapViewMarker.LABEL_POSITION_RIGHT:
                            mapMarker.setLabelPosition(MapViewMarker.LABEL_POSITION_RIGHT);
                            break;
                        case MapViewMarker.LABEL_POSITION_BOTTOM:
                            mapMarker.setLabelPosition(MapViewMarker.LABEL_POSITION_BOTTOM);
                            break;
                        case MapViewMarker.LABEL_POSITION_LEFT:
                            mapMarker.setLabelPosition(MapViewMarker.LABEL_POSITION_LEFT);
                            break;
                    }
                    mapMarker.setChecksum(rbpOfflineMapMarker.getChecksum());
                    File mapMarkerFile = this.context.mapMarker().getFile(mapMarker);
                    if (!mapMarkerFile.exists() || downloadMapMarker) {
                        GetOfflineMapMarkerRequest getOfflineMapMarkerRequest = this.consumer.getOfflineMapMarker();
                        getOfflineMapMarkerRequest.setId(mapMarker.getId());
                        getOfflineMapMarkerRequest.setMapMarkerDimension(markerSize);
                        GetOfflineMapMarkerResponse getOfflineMapMarkerResponse = getOfflineMapMarkerRequest.send();
                        // try-with-resources closes each file even when writing fails.
                        try (FileOutputStream fileWriter = new FileOutputStream(mapMarkerFile)) {
                            fileWriter.write(getOfflineMapMarkerResponse.getImage().getBody());
                        }
                        File mapMarkerFileSelected = this.context.mapMarker().getSelectedFile(mapMarker);
                        try (FileOutputStream fileWriterSelected = new FileOutputStream(mapMarkerFileSelected)) {
                            fileWriterSelected.write(getOfflineMapMarkerResponse.getImageSelected().getBody());
                        }
                    }
                    this.context.mapMarker().save(mapMarker);
                }
            }
            // Runs only after every project, definition, map and marker was processed; clearData
            // passed false to the same truncate call, and this one passes true.
            this.cleanUp();
            success = true;
        } catch (Exception x) {
            this.handleException(x);
        } finally {
            this.progressBarStop(overallProgressTag);
            wl.release();
        }
        return success;
    }

    private void cleanUp() {
        this.context.definition().truncate(true);
    }

    /**
     * Empties properties, definitions and projects and resets IO before fresh server data is
     * written. Maps, tiles and markers are not cleared here, which lets the download reuse files
     * whose checksums still match.
     */
    private void clearData() {
        this.context.property().truncate();
        this.context.definition().truncate(false);
        this.context.project().truncate();
        this.context.IO().reset();
    }

    /**
     * Returns the user with names and admin flag on success. On failure it returns null and stores
     * the cause for getError(), for example a WrongLoginException for rejected credentials. Only
     * the admin role marks an admin.
     */
    public UserModel checkLogin(String username, String password) {
        UserModel model = null;
        try {
            LoginByCredentialsRequest loginByCredentials = this.consumer.loginByCredentials();
            loginByCredentials.setUsername(username);
            loginByCredentials.setPassword(password);
            LoginByCredentialsResponse response = loginByCredentials.send();
            // A no-access or error state is recorded as a plain Exception with the server message,
            // not as a WrongLoginException.
            this.handleState(response.getState());
            if (response.getSuccess()) {
                model = new UserModel();
                model.setUsername(username);
                model.setPassword(password);
                model.setFirstname(response.getFirstName());
                model.setLastname(response.getLastName());
                if (response.getRole().equals(LoginByCredentialsResponse.ROLE_ADMIN)) {
                    model.setIsAdmin(true);
                }
            } else throw new WrongLoginException();
        } catch (Exception x) {
            handleException(x);
        }
        return model;
    }

    /**
     * All progress helpers do nothing without a listener.
     */
    private void progressBarStart(String tag) {
        if (this.listener != null) this.listener.onStartProgress(tag, null);
    }

    private void progressBarStop(String tag) {
        if (this.listener != null) this.listener.onStopProgress(tag);
    }

    private void progressBarUp(String tag, int percent) {
        if (this.listener != null) this.listener.onProgress(tag, percent);
    }

    /**
     * Passes the message and its log flag to the listener before the percentage.
     */
    private void progressBarUp(String tag, int percent, String message, boolean log) {
        if (this.listener != null) {
            this.listener.onChangeProgressState(message, log);
            this.listener.onProgress(tag, percent);
        }
    }

    /**
     * Starts a download at try count 0, which allows three attempts in all before the error is
     * rethrown.
     */
    private void downloadAndSaveFile(String downloadPath, File destination, String progressTag) throws Exception {
        downloadAndSaveFile(downloadPath, destination, progressTag, 0);
    }

    /**
     * Posts one attachment as a multipart form to the attachment endpoint with the transaction id,
     * entry number, file name and the stored user's credentials, reporting byte progress under the
     * "file" tag. A 200 response marks and saves the media as synchronized; any other status
     * throws inside the handler, which counts as a failed attempt.
     */
    private void uploadMedia(String transactionId, int entryNumber, final MediaModel media, File file) throws Exception {
        int tryCount = 0;
        this.totalSize = 0;
        boolean again = false;
        UserModel user = this.context.getUser();
        String destinationAddress = user.getHost().getURL() + "/rbp/ws/journal-offline-attachment";
        HttpParams params = new BasicHttpParams();
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        HttpClient client = new DefaultHttpClient(params);
        final HttpPost post = new HttpPost(destinationAddress);
        post.addHeader("User-Agent", this.getUserAgent());
        post.addHeader("Installation-ID", this.getInstallationId());
        MultipartEntity multipartEntity = new CustomMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
                new CustomMultiPartEntity.ProgressListener() {
                    @Override
                    public void transferred(long num) {
                        // Percent is bytes sent divided by the body length times 100. Example: 512
                        // of 2048 bytes gives 25.
                        float percent = (float) num / Synchronizer.this.totalSize * 100;
                        Synchronizer.this.progressBarUp("file", (int) percent);
                    }
                });
        multipartEntity.addPart("transaction_id", new StringBody(transactionId));
        multipartEntity.addPart("entry_number", new StringBody(String.valueOf(entryNumber)));
        multipartEntity.addPart("name", new StringBody(media.getFilename()));
        multipartEntity.addPart("username", new StringBody(user.getUsername()));
        multipartEntity.addPart("password", new StringBody(user.getPassword()));
        multipartEntity.addPart("file", new FileBody(file));
        this.progressBarStart("file");
        // The length must be known before execute, because the transfer callback divides by it
        // from the first byte sent.
        this.totalSize = multipartEntity.getContentLength();
        post.setEntity(multipartEntity);
        // retry the upload up to two times before giving up
        do {
            again = false;
            try {
                client.execute(post, new ResponseHandler<Object>() {
                    public Object handleResponse(HttpResponse httpResponse) throws IOException {
                        // The progress bar stops as soon as any response arrives, whatever its
                        // status.
                        Synchronizer.this.progressBarStop("file");
                        HttpEntity e = httpResponse.getEntity();
                        // The body is read before the status check so a failure message can carry
                        // the server's text.
                        String status = EntityUtils.toString(e);
                        int statusCode = httpResponse.getStatusLine().getStatusCode();
                        if (e != null) {
                            e.consumeContent();
                        }
                        if (statusCode == HttpStatus.SC_OK) {
                            media.setIsSynchronized(true);
                            Synchronizer.this.context.media().save(media);
                        } else {
                            throw new ClientProtocolException("error on uploading attachment (" + status + ")");
                        }
                        return null;
                    }
                });
            } catch (Exception x) {
                // tryCount counts retries already made; after the third failed attempt the
                // connection manager is shut down and the last exception rethrown to uploadData.
                if (tryCount >= 2) {
                    client.getConnectionManager().shutdown();
                    throw x;
                }
                tryCount++;
                again = true;
            }
        } while (again);
        client.getConnectionManager().shutdown();
    }

    /**
     * Streams the URL into destination in 5 KB chunks with 60-second connect and read timeouts,
     * reporting percent from Content-Length. Example: a 20,000-byte file gives a factor of 0.005,
     * so after 10,240 bytes the bar shows 51. On failure it stops the bar and calls itself with
     * tryCount plus 1 and a tag such as "name (1)"; from try count 2 it rethrows.
     */
    private void downloadAndSaveFile(String downloadPath, File destination, String progressTag, int tryCount) throws Exception {
        try {
            URL url = new URL(downloadPath);
            URLConnection ucon = url.openConnection();
            this.progressBarStart(progressTag);
            ucon.setReadTimeout(60 * 1000);
            ucon.setConnectTimeout(60 * 1000);
            InputStream is = ucon.getInputStream();
            int fileLength = ucon.getContentLength();
            int downloadedLength = 0;
            float bytePercent = 100f / fileLength;
            try (BufferedInputStream inStream = new BufferedInputStream(is, 5 * 1024);
                 FileOutputStream outStream = new FileOutputStream(destination)) {
                byte[] buff = new byte[5 * 1024];
                int len;
                while ((len = inStream.read(buff)) != -1) {
                    downloadedLength += len;
                    outStream.write(buff, 0, len);
                    this.progressBarUp(progressTag, (int) (downloadedLength * bytePercent));
                }
                outStream.flush();
            }
            this.progressBarStop(progressTag);
        } catch (Exception x) {
            if (tryCount >= 2) {
                throw x;
            } else {
                this.progressBarStop(progressTag);
                // Each retry opens a new connection and rewrites destination from the start, since
                // FileOutputStream truncates the file it opens.
                this.downloadAndSaveFile(downloadPath, destination, String.format("%1$s (%2$d)", progressTag, (tryCount + 1)), tryCount + 1);
            }
        }
    }

    /**
     * The single place errors are kept; callers turn a recorded error into a false or null result.
     */
    private void handleException(Exception x) {
        this.exception = x;
    }

    /**
     * Called after service responses, before success flags or data are used, so a refused state
     * surfaces with the server's message rather than as a generic failure.
     */
    private void handleState(State wsState) throws Exception {
        // States whose code is 1 (no access) or 100 (error) turn into an exception carrying the
        // server message. All other states, and a state without code, pass through.
        switch (wsState.getCode() != null ? wsState.getCode() : State.CODE_OK) {
            case State.CODE_NO_ACCESS:
            case State.CODE_ERROR:
                throw new Exception(wsState.getMessage());
        }
    }

    /**
     * Builds "<http.agent> <app name>/<version> (<package>/<build code>)", sent on the service
     * client and on attachment posts.
     */
    private String getUserAgent() {
        return System.getProperty("http.agent") +
                " " + this.context.getAppName() +
                "/" + this.context.getAppVersion() +
                " (" + this.context.getPackageName() +
                "/" + this.context.getBuildCode().toString() +
                ")";
    }

    /**
     * Per-installation identifier from the ACRA Installation helper, sent as the Installation-ID
     * header on service requests and attachment posts.
     */
    private String getInstallationId() {
        return Installation.id(this.context.getAndroidContext());
    }

}
