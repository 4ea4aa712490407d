package com.nokia.mid.appl.search;

import com.nokia.mid.appl.search.cm.PluginStore;
import com.nokia.mid.appl.search.cm.UpdateClient;

/**
 * A class to contain information about action request
 */
public class ActionRequest {

    public static final int TYPE_UPDATE = 1;
    public static final int TYPE_REMOVE = 2;
    public static final int TYPE_DISABLE = 3;
    // in query
    public static final String PARAM_TYPE = "type"; // NOI18N
    public static final String PARAM_FORCE = "force"; // NOI18N
    public static final String PARAM_TARGET = "target"; // NOI18N
    // retrieved after query
    public static final String PARAM_URI = "uri"; // NOI18N
    public static final String PARAM_VERSION = "version"; // NOI18N
    public static final String PARAM_ID = "id"; // NOI18N
    public static final String TYPE_UPDATE_STR = "update"; // NOI18N
    public static final String TYPE_REMOVE_STR = "remove"; // NOI18N
    public static final String TYPE_DISABLE_STR = "disable"; // NOI18N
    private int actionType; // Enumeration of action request type
    private boolean forceFlag; // is force on
    // target of action
    public String target;
    // Update data
    public String updateUri;
    public String updateVersion;
    public String updateId;
    public String updateData;
    // Is action finished
    private boolean finished;
    
    /**
     * Default constructor
     * @param input target of the action
     * @param type action type string
     * @param force "true" if the action is forced
     */
    public ActionRequest(String input, String type, String force){
        // The force flag is matched case-insensitively, so "TRUE" counts as forced and any other
        // text counts as not forced; a null force throws.
        boolean f = "true".equals(force.toLowerCase());
        this.forceFlag = f;
        // The type must be non-null. An unrecognised type leaves actionType at 0, which
        // getTypeString reports as "none".
        type = type.toLowerCase();
        if (TYPE_UPDATE_STR.equals(type)) {
            this.actionType = TYPE_UPDATE;
        } 
        if (TYPE_REMOVE_STR.equals(type)) {
            this.actionType = TYPE_REMOVE;
        } 
        if (TYPE_DISABLE_STR.equals(type)) {
            this.actionType = TYPE_DISABLE;
        } 
        target = input;
    }
    
    public boolean done() {
        return this.finished;
    }
    
    /**
     * Get current action type
     * @return Current action type
     */
    public String getTypeString() {
        // The 0 left by an unrecognised type string falls through to the default branch.
        switch (actionType){
            case TYPE_UPDATE:
            {                
                return TYPE_UPDATE_STR;
            }
            case TYPE_REMOVE:
            {
                return TYPE_REMOVE_STR;
            }
            case TYPE_DISABLE:
            {
                return TYPE_DISABLE_STR;
            }
            default:
               return "none"; // NOI18N
        }
    }
    
    /**
     * Get current action type
     * @return Current action type
     */
    public int getType(){
        return actionType;
    }
    
    /**
     * Get force flag
     * @return Is force on
     */
    public boolean forced(){
        return forceFlag;
    }
    
    /**
     * Remove the target plugin of the given request
     * @param da action request whose target is removed
     */
    public void remove(ActionRequest da) {       
        // The plugin removed is the target of the passed request, but it is this request that is
        // marked finished.
        PluginStore ps = PluginStore.getInstance();
        ps.removePlugin(da.target, true);
        finished = true;
    }
    
    /**
     * Update method
     * @param uc update client used for the update
     * @param main Main object reference
     */
    public void update(UpdateClient uc, SearchMIDlet main) {
        // Nothing happens until setUpdateDetails has supplied a non-null uri, and the request then
        // stays unfinished.
        if (updateUri != null) {
            uc.updatePlugin(this.target, this.updateUri);
                finished = true;
        } 
    }
    
    /**
     * Set update details
     * @param id
     * @param uri
     * @param version 
     */
    public void setUpdateDetails(String id, String uri, String version){
        // These values arrive after the query, and update() acts only once uri is non-null.
        this.updateId = id;
        this.updateUri = uri;
        this.updateVersion = version;
    }
    
}
