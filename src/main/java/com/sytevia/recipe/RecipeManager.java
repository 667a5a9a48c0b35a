/*
 * Keeps an in-memory catalog of recipes, actions, triggers and connections parsed from JSON, held
 * in four maps keyed by decimal id strings on a lazily created singleton. Construction reads the
 * catalog from four JSON files in app-private storage when the stored "recipeVer" preference
 * equals the app version name and EdoUtilities.isRecipeExist() holds. Otherwise it parses the
 * bundled asset through syncRecipes and records the current version. syncRecipes merges a JSON
 * document section by section and writes sections back through the persist methods. Readers look
 * entries up by id, group displayed recipes per connection, and recompute each recipe's active
 * state from the user's access type and per-recipe preference.
 */
package com.sytevia.recipe;

import android.content.Context;
import android.util.SparseArray;

import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.account.UserPreference;
import com.sytevia.utils.EdoConfig2;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Recipe manager 
 *
 */
public class RecipeManager
{
    /**
     * Log tag shared by the error logging in this class.
     */
    public static String TAG = "Recipe";
    
    /**
     * Singleton recipeManager
     */
    private static RecipeManager instance = null;
    
    /**
     * Private so that only getInstance builds the object; the maps are filled here, before the
     * instance is handed out.
     */
    private RecipeManager()
    {
        loadCachedRecipes();
    }
    
    /**
     * get Singleton of RecipeManager
     * @return  RecipeManager
     */
    public static synchronized RecipeManager getInstance()
    {
        // getInstance is synchronized, so concurrent first callers still construct only one
        // instance. The file or asset read in the constructor runs on whichever thread calls
        // first.
        if (instance == null)
        {
            instance = new RecipeManager();
        }
        return instance;
    }

    /**
     * Get recipe by Id
     * @param recipeId
     * @return
     */
    public Recipe getRecipeByType(String recipeId)
    {
        // Keys are the decimal text of the id, so doId 2077 is stored and looked up under "2077".
        Recipe recipe = recipes.get(recipeId);
        if(recipe==null)
        {
            // An unknown id is reported and answered with a fresh default Recipe, so this method
            // never returns null.
            EdoReporting.logError("Recipe", "recipe is null. ID:" + recipeId);
            recipe = new Recipe();
        }
        return recipe;
    }

    public Collection<Recipe> getRecipes()
    {
        // Returns the map's live values view, not a copy. Later syncs show through it, but reset
        // installs new maps, so a view held across a reset keeps the old entries.
        return recipes.values();
    }

    /**
     * Get Action by ID
     * @param actionId
     * @return
     */
    public Action actionForId(String actionId)
    {
        // Unlike getRecipeByType, an unknown id yields null here.
        return actions.get(actionId);
    }
    
    public Trigger triggerForId(String triggerId)
    {
        return triggers.get(triggerId);
    }

    public String getDispNameByType(int taskType)
    {
        String dispName = "";
        // A loaded recipe's displayName wins. The fixed names below apply only when no recipe with
        // that id is loaded, and any other type gives "".
        Recipe recipe = recipes.get(""+taskType);
        if(recipe!=null)
            dispName = recipe.displayName;
        else if(taskType==106)
            dispName = "Free iTunes Single of the Week";
        else if(taskType==2006)
            dispName = "Free App of the Week";
        else if(taskType==2077)
            dispName = "Bulk Duplicate Contacts Cleanup";
        else if(taskType==8)
            dispName = "Friends' Profile Pictures";
        else if(taskType==2064)
            dispName = "Today at a Glance";
        else if(taskType==1003)
            dispName = "'Show Support' Setup";
        return dispName;
    }

    /**
     * Sync recipes from server
     * @param recipesStr JSON string
     * @param forceSync If true, we'll open sync all RecipeItem, otherwise sync only markup is true
     * @return
     */
    public int syncRecipes(String recipesStr, boolean forceSync)
    {
        // -1 means failure; otherwise the value is the count from the last section that was
        // loaded.
        int ret = -1;
        try
        {
            JsonNode recipeObject = EdoUtilities.jsonMapper().readTree(recipesStr);
            // The actions section is read unconditionally. If the key is absent, get returns null
            // and the iterator call throws, which the catch below turns into -1.
            ret = loadActions(recipeObject.get("actions"));
            // Actions are written to disk only when forceSync is set and at least one action was
            // parsed.
            if(ret > 0 && forceSync)
            {
                persistActions();
            }
            // Each later section runs only while ret is non-negative, so a failed section stops
            // the ones after it.
            if(ret >= 0 && recipeObject.has("triggers"))
            {
                ret = loadTriggers(recipeObject.get("triggers"));
                if(ret > 0 && forceSync)
                {
                    persistTriggers();
                }
            }
            if(ret>=0 && recipeObject.has("connections"))
            {
                ret = loadConnections(recipeObject.get("connections"));
                if(ret > 0 && forceSync)
                {
                    persistConnections();
                }
            }
            // Recipes are persisted whenever the count is positive, regardless of forceSync.
            // Without forceSync the count covers only recipes whose syncMarkup is true: 5 recipes
            // with 2 marked gives 2, yet persistDodefs still writes the whole map.
            if(ret>=0 && recipeObject.has("dodefs"))
            {
                ret = loadRecipes(recipeObject.get("dodefs"), forceSync);
                if(ret > 0)
                {
                    persistDodefs();
                }
            }
        }
        catch (Exception e)
        {
            // Malformed JSON or any uncaught section error lands here and reports -1, leaving
            // whatever was already merged in memory.
            EdoLog.e(TAG, "Error syncing recipes from server", e);
            ret = -1;
        }
        
        return ret;
    }

    /**
     * Whether Recipe Manager is ready
     * @return TRUE if READY, FALSE otherwise
     */
    public boolean isRecipeManagerReady()
    {
        // Ready as soon as at least one recipe is loaded, from disk, the asset or a sync.
        return !recipes.isEmpty();
    }

    /**
     * Merges into the existing map: an entry with the same id is replaced and the others are kept.
     * Returns the counted entries, or -1 if any element failed.
     */
    private int loadRecipes(JsonNode recipes, boolean forceSync)
    {
        int ret = 0;
        
        if(this.recipes==null)
            this.recipes = new HashMap<String, Recipe>();
        
        // Locks the map object so that getManagedRecipe, which iterates under the same lock, does
        // not see a half-merged catalog.
        synchronized (this.recipes)
        {
            Iterator<JsonNode> actionNodes = recipes.iterator();
            while (actionNodes.hasNext())
            {
                try
                {
                    JsonNode jsonNode = actionNodes.next();
                    Recipe recipe = EdoUtilities.jsonMapper().convertValue(jsonNode, Recipe.class);
                    String id = ""+recipe.doId;
                    boolean isSyncOpen = false;
                    if(recipe!=null)
                        isSyncOpen = recipe.syncMarkup();
                    
                    // Every parsed recipe is stored; syncMarkup only decides whether it counts
                    // toward the result.
                    this.recipes.put(id, recipe);

                    if(forceSync)
                    {
                        // Once an element has failed, ret stays -1 and later successes no longer
                        // count. The loop still continues, so the remaining elements are loaded.
                        if(ret >= 0)
                            ret++;
                    }
                    else if(isSyncOpen)
                    {
                        if(ret >= 0)
                            ret++;
                    }
                }
                catch (Exception e)
                {
                    EdoLog.e(TAG, e.getMessage());
                    ret = -1;
                }
            }
            // The hook runs even when some elements failed.
            afterRecipesLoaded();
            return ret;
        }
    }

    /**
     * Same merge-and-count rule as loadRecipes, but without taking a lock on the map.
     */
    private int loadActions(JsonNode actions)
    {
        int ret = 0;
        if(this.actions ==null)
            this.actions = new HashMap<String, Action>();
        
        Iterator<JsonNode> actionNodes = actions.iterator();
        while (actionNodes.hasNext())
        {
            try
            {
                JsonNode jsonNode = actionNodes.next();
                Action ac = EdoUtilities.jsonMapper().convertValue(jsonNode, Action.class);
                String id = ""+ac.id;
                this.actions.put(id, ac);
                // A -1 from an earlier failed element is sticky; only a clean run returns the full
                // count.
                if(ret >= 0)
                    ret++;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                ret = -1;
            }
        }
        
        afterActionsLoaded();
        return ret;
    }

    /**
     * Merges triggers by id with the same sticky -1 counting as the other loaders.
     */
    private int loadTriggers(JsonNode triggers)
    {
        int ret = 0;
        if(this.triggers ==null)
            this.triggers = new HashMap<String, Trigger>();

        Iterator<JsonNode> triggerNodes = triggers.iterator();
        while (triggerNodes.hasNext())
        {
            try
            {
                JsonNode jsonNode = triggerNodes.next();
                Trigger trigger = EdoUtilities.jsonMapper().convertValue(jsonNode, Trigger.class);
                String id = ""+trigger.id;
                this.triggers.put(id, trigger);
                if(ret >= 0)
                    ret++;
            }
            catch (Exception e)
            {
                EdoLog.e(TAG, "Error loading triggers", e);
                ret = -1;
            }
        }

        afterTriggersLoaded();
        return ret;
    }

    /**
     * Merges connections by id under the map's lock, with the same counting, and runs no
     * after-load hook.
     */
    private int loadConnections(JsonNode connections)
    {
        int ret = 0;
        
        if(this.connections==null)
            this.connections = new HashMap<String, Connection>();
        synchronized (this.connections)
        {
            Iterator<JsonNode> connectionNodes = connections.iterator();
            while (connectionNodes.hasNext())
            {
                try
                {
                    JsonNode jsonNode = connectionNodes.next();
                    
                    Connection c = EdoUtilities.jsonMapper().convertValue(jsonNode, Connection.class);
                    String id = ""+c.id;
                    this.connections.put(id, c);
                    if(ret >= 0)
                        ret++;
                }
                catch (Exception e)
                {
                    EdoLog.e(TAG, "Error loading connnections", e);
                    ret = -1;
                }
            }
        }
        return ret;
    }

    /**
     * All four maps are keyed by the decimal text of the element's id. Each is created lazily by
     * its loader, or replaced when read from disk or reset.
     */
    private HashMap<String, Recipe> recipes;
    private HashMap<String, Action> actions;
    private HashMap<String, Trigger> triggers;
    private HashMap<String, Connection> connections;

    /**
     * Runs from the constructor. On the cache branch it returns true even if single files were
     * unreadable; otherwise it returns the result of loadRecipesBuiltin.
     */
    private synchronized boolean loadCachedRecipes()
    {
        boolean ret = true;
        String recipeVer = EdoUtilities.getPref("recipeVer");
        String curVer = EdoUtilities.getAppVersionName();

        // The disk cache is used only when its recorded version equals the running app version, so
        // a version change falls through to the bundled asset.
        if (EdoUtilities.isRecipeExist() && recipeVer != null && curVer.equals(recipeVer))
        {
            // getFileStreamPath resolves the name inside the app's private files directory.
            File file = AQUtility.getContext().getFileStreamPath("edoActions.json");
            if(file.exists())
            {
                try
                {
                    actions = (HashMap<String, Action>) EdoUtilities.jsonMapper().readValue(file, new TypeReference<HashMap<String, Action>>()
                    {
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // An unreadable file becomes an empty map and clears "lastGetDefActivity-102",
                    // the same key that loadRecipesBuiltin sets and reset removes.
                    actions = new HashMap<String, Action>();
                    EdoUtilities.removePref("lastGetDefActivity-102");
                }
                // This hook runs after both a successful read and the fallback. The trigger and
                // recipe hooks below run only after a successful read.
                afterActionsLoaded();
            }
            else
                actions = new HashMap<String, Action>();
            
            file = AQUtility.getContext().getFileStreamPath("edoTriggers.json");
            if(file.exists())
            {
                try
                {
                    triggers = EdoUtilities.jsonMapper().readValue(file, new TypeReference<HashMap<String, Trigger>>()
                    {
                    });
                    afterTriggersLoaded();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    triggers = new HashMap<String, Trigger>();
                    EdoUtilities.removePref("lastGetDefActivity-102");
                }
            }
            else
                triggers = new HashMap<String, Trigger>();

            file = AQUtility.getContext().getFileStreamPath("edoRecipes.json");
            if(file.exists())
            {
                try
                {
                    recipes = EdoUtilities.jsonMapper().readValue(file, new TypeReference<HashMap<String, Recipe>>()
                    {
                    });
                    // The hook is skipped if the file deserialized to null.
                    if(recipes!=null)
                    {
                        afterRecipesLoaded();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    recipes = new HashMap<String, Recipe>();
                    EdoUtilities.removePref("lastGetDefActivity-102");
                }
            }
            else
                recipes = new HashMap<String, Recipe>();
            
            
            file = AQUtility.getContext().getFileStreamPath("edoConnections.json");
            if(file.exists())
            {
                try
                {
                    connections = (HashMap<String, Connection>) EdoUtilities.jsonMapper().readValue(file, new TypeReference<HashMap<String, Connection>>()
                    {
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    connections = new HashMap<String, Connection>();
                    EdoUtilities.removePref("lastGetDefActivity-102");
                }
            }
            else
                connections = new HashMap<String, Connection>();
        }
        else
        {
            // The current version is recorded whether or not the asset load succeeded.
            ret = loadRecipesBuiltin();
            EdoUtilities.setPref("recipeVer", curVer);
        }
        
        return ret;
    }

    /**
     * Empty hook called by loadTriggers and by the cache read; adding code here affects both
     * paths.
     */
    private void afterTriggersLoaded()
    {
    }

    /**
     * Empty hook called after recipes are merged or read from the cache.
     */
    private void afterRecipesLoaded()
    {
    }

    /**
     * Empty hook called after actions are merged or read from the cache.
     */
    private void afterActionsLoaded()
    {
    }

    /**
     * Loads recipe from assets/data/edoDodef.json
     */
    public boolean loadRecipesBuiltin()
    {
        // Runs syncRecipes with forceSync false. Actions, triggers and connections from the asset
        // are therefore not written to disk, while recipes are written only if at least one has
        // syncMarkup set.
        boolean ret = false;
        try
        {
            InputStream is = AQUtility.getContext().getResources().getAssets().open("data/edoDodef.json");
            
            byte[] jsonByte = AQUtility.toBytes(is);
            // The asset bytes are decoded as UTF-8 before parsing.
            String jsonStr = new String(jsonByte, "utf-8");
            int code = syncRecipes(jsonStr, false);
            // A result of 0 also counts as success, for example when no entries were counted.
            if(code >= 0)
                ret = true;

            if(ret)
            {
                // This fixed value is stored as decimal text only after a successful asset load.
                long ts = 1405051200;
                EdoUtilities.setPref("lastGetDefActivity-102", "" + ts);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return ret;
    }

    /**
     * Overwrites the whole file with the current map. Returns false when the map is null or the
     * write throws.
     */
    public boolean persistActions()
    {
        boolean ret = false;
        if(actions !=null)
        {
            File file = AQUtility.getContext().getFileStreamPath("edoActions.json");
            try
            {
                EdoUtilities.jsonMapper().writeValue(file, actions);
                ret = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Same contract as persistActions, for the trigger map and its file.
     */
    public boolean persistTriggers()
    {
        boolean ret = false;
        if(triggers !=null)
        {
            File file = AQUtility.getContext().getFileStreamPath("edoTriggers.json");
            try
            {
                EdoUtilities.jsonMapper().writeValue(file, triggers);
                ret = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Same contract as persistActions, for the connection map and its file.
     */
    public boolean persistConnections()
    {
        boolean ret = false;
        if(connections !=null)
        {
            File file = AQUtility.getContext().getFileStreamPath("edoConnections.json");
            try
            {
                EdoUtilities.jsonMapper().writeValue(file, connections);
                ret = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Writes the full recipe map, including entries that were not counted during a non-forced
     * sync.
     */
    public boolean persistDodefs()
    {
        boolean ret = false;
        if(recipes!=null)
        {
            File file = AQUtility.getContext().getFileStreamPath("edoRecipes.json");
            try
            {
                EdoUtilities.jsonMapper().writeValue(file, recipes);
                ret = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Writes only the files that are missing, using the current maps; existing files are left as
     * they are.
     */
    public void checkPersistRecipe()
    {
        Context context = AQUtility.getContext();
        if (!context.getFileStreamPath("edoRecipes.json").exists())
            persistDodefs();
        if (!context.getFileStreamPath("edoActions.json").exists())
            persistActions();
        if (!context.getFileStreamPath("edoTriggers.json").exists())
            persistTriggers();
        if (!context.getFileStreamPath("edoConnections.json").exists())
            persistConnections();
    }

    /**
     * Recomputes the active state of every loaded recipe without taking the map's lock.
     */
    public void updateActiveState()
    {
        for (Recipe r : recipes.values())
        {
            updateRecipeActiveState(r);
        }
    }

    public boolean updateActiveState(int doId)
    {
        boolean changed = false;
        Recipe r = recipes.get("" + doId);
        if (r != null)
        {
            // Reports whether recomputing changed the state; an unknown id returns false without
            // any lookup of user data.
            boolean wasActive = r.isActive();
            updateRecipeActiveState(r);
            changed = wasActive != r.isActive();
        }
        return changed;
    }
    
    /**
     * Returns false for ids with no loaded recipe.
     */
    public boolean hasDetailScreen(int doId)
    {
        boolean ret = false;
        Recipe recipe = recipes.get(""+doId);
        if(recipe!=null)
           ret = recipe.hasDetailScreen();
        return ret;
    }
    
    /**
     * One display group, built by getManagedRecipe: a connection's id, name and order, with its
     * displayed recipes and a count of the active ones.
     */
    public static class ManagedRecipe
    {
        public int id;
        public String name;
        public int color;
        public int displayOrder;
        public int enabledItems;
        public LinkedList<Recipe> items;
    }
    
    public static class ManagedRecipeComparator implements Comparator<ManagedRecipe>
    {
        @Override
        public int compare(ManagedRecipe lhs, ManagedRecipe rhs)
        {
            
            // Orders by ascending displayOrder. Explicit comparisons instead of subtraction keep
            // the sign right even for extreme int values.
            return lhs.displayOrder>rhs.displayOrder?1:(lhs.displayOrder==rhs.displayOrder?0:-1);
        }
    }
    
    public static class RecipeComparator implements Comparator<Recipe>
    {
        @Override
        public int compare(Recipe lhs, Recipe rhs)
        {   
            // Same ascending displayOrder order, applied to recipes within a group.
            return lhs.displayOrder>rhs.displayOrder?1:(lhs.displayOrder==rhs.displayOrder?0:-1);
        }
    }

    /**
     * Builds one group per connection, sorted by displayOrder, and fills each group from the
     * recipe map. Groups that end up empty are dropped.
     */
    public List<ManagedRecipe> getManagedRecipe()
    {
        List<ManagedRecipe> managedRecipes = new LinkedList<ManagedRecipe>();
        synchronized (connections)
        {
            for(Connection c:connections.values())
            {   
                ManagedRecipe mrecipe = new ManagedRecipe();
                mrecipe.id = c.id;
                mrecipe.name = c.name;
                mrecipe.displayOrder = c.displayOrder;
                // Every group gets the same fixed color value.
                mrecipe.color = 0x8781BD;
                managedRecipes.add(mrecipe);
            }
        }
        
        // Groups are sorted before they are filled, and the final list keeps this order.
        Collections.sort(managedRecipes, new ManagedRecipeComparator());
        
        synchronized (recipes)
        {
            for(ManagedRecipe mrecipe:managedRecipes)
            {
                LinkedList<Recipe> items = new LinkedList<Recipe>();
                int enabledItems = 0;
                for(Recipe r:recipes.values())
                {
                    // Active state is refreshed for every recipe once per connection, so the work
                    // grows with connections times recipes.
                    updateRecipeActiveState(r);
                    
                    // A recipe joins a group when any of its connection ids matches and onDisplay
                    // is set. The break adds it only once per group, but it can still appear in
                    // several groups.
                    for(Integer cid:r.connections)
                    {
                        if(cid.intValue() == mrecipe.id && r.onDisplay)
                        {
                            items.add(r);
                            if(r.isActive())
                                enabledItems++;
                            break;
                        }
                    }
                }
                Collections.sort(items, new RecipeComparator());
                mrecipe.items = items;
                mrecipe.enabledItems = enabledItems;
            }
        }

        // remove empty one
        List<ManagedRecipe> displayRecipes = new ArrayList<RecipeManager.ManagedRecipe>();

        for (ManagedRecipe mrecipe : managedRecipes)
        {
            // For example, three connections of which one has no displayed recipes yield two
            // groups.
            if (!mrecipe.items.isEmpty())
                displayRecipes.add(mrecipe);
        }
        return displayRecipes;
    }
    
    /**
     * Deletes all four cache files, but the return value reflects only the connections file. The
     * maps are replaced with new empty ones.
     */
    public boolean reset()
    {
        AQUtility.getContext().getFileStreamPath("edoRecipes.json").delete();
        AQUtility.getContext().getFileStreamPath("edoActions.json").delete();
        AQUtility.getContext().getFileStreamPath("edoTriggers.json").delete();
        boolean result = AQUtility.getContext().getFileStreamPath("edoConnections.json").delete();
        recipes = new HashMap<String, Recipe>();
        actions = new HashMap<String, Action>();
        triggers = new HashMap<String, Trigger>();
        connections = new HashMap<String, Connection>();
        EdoUtilities.removePref("lastGetDefActivity-102");
        return result;
    }
    
    /**
     * Collects doIds of recipes whose trigger exists, has a non-null permission list, and whose
     * every permission group contains the given permission. An empty permission list therefore
     * qualifies.
     */
    public List<Integer> getTaskTypeList(String permission)
    {
        List<Integer> appleList = new ArrayList<Integer>();
        for (Recipe recipe : recipes.values())
        {
            // getInstance() is this same singleton, so this is a plain trigger lookup by the
            // recipe's triggerId.
            Trigger trigger = getInstance().triggerForId(""+recipe.triggerId);
            if (trigger != null && trigger.permissions != null)
            {
                boolean isApple = true;
                for (ArrayList<String> arr : trigger.permissions)
                {
                    if (!arr.contains(permission))
                    {
                        isApple = false;
                        break;
                    }
                }
                if (isApple)
                {
                    appleList.add(recipe.doId);
                }
            }
        }
        return appleList;
    }
    
    public boolean isActive(int doId)
    {
        boolean ret = false;
        // getRecipeByType never returns null. A missing id is logged and answered with the state
        // of a default Recipe.
        Recipe recipe = getRecipeByType(""+doId);
        if(recipe!=null)
            ret = recipe.isActive();
        return ret;
    }
    
    /**
     * An access type of 1 or more hides recipe "7" and shows "2077"; anything lower does the
     * reverse. Missing recipes are skipped.
     */
    public void setRecipeForPremium(int accessType)
    {
        Recipe r6 = recipes.get("" + 7);
        Recipe r2077 = recipes.get("" + 2077);
        
        if (accessType >= 1)
        {
            if (r6 != null)
                r6.onDisplay = false;
            if (r2077 != null)
                r2077.onDisplay = true;
        }
        else
        {
            if (r6 != null)
                r6.onDisplay = true;
            if (r2077 != null)
                r2077.onDisplay = false;
        }

    }
    
    /**
     * Static table from doId to a list of names. Several ids share one list instance, so changing
     * a list returned by getDepenency changes it for every id that shares it.
     */
    static SparseArray<List<String>> dependencies = new SparseArray<List<String>>();
    static
    {
        List<String> lt1 = new ArrayList<String>();
        lt1.add("Evernote");
        lt1.add("Salesforce");
        lt1.add("Exchange");
        lt1.add("LinkedIn");
        dependencies.put(10, lt1);
        
        List<String> lt2 = new ArrayList<String>();
        lt2.add("Dropbox");
        lt2.add("Evernote");
        lt2.add("Box");
        dependencies.put(2020, lt2);
        dependencies.put(2072, lt2);
        dependencies.put(2075, lt2);
        dependencies.put(5483, lt2);
        dependencies.put(5484, lt2);
        
        List<String> lt3 = new ArrayList<String>();
        dependencies.put(100, lt3);

        List<String> lt5 = new ArrayList<String>();
        lt5.add("Evernote");
        lt5.add("Dropbox");
        lt5.add("Box");
        dependencies.put(51, lt5);
        dependencies.put(53, lt5);
        dependencies.put(2073, lt5);
        dependencies.put(5453, lt5);
        
        
        List<String> lt6 = new ArrayList<String>();
        lt6.add("Salesforce");
        lt6.add("Evernote");
        lt6.add("Dropbox");
        lt6.add("Box");
        dependencies.put(2013, lt6);
        dependencies.put(5470, lt6);
      
        List<String> lt7 = new ArrayList<String>();
        lt7.add("Evernote");
        lt7.add("Dropbox");
        lt7.add("Box");
        dependencies.put(50, lt7);
        
        List<String> lt8 = new ArrayList<String>();
        lt8.add("Dropbox");
        dependencies.put(5510, lt8);
    }
    
    /**
     * Ids absent from the table give null, while 100 gives an empty list.
     */
    public List<String> getDepenency(int doId)
    {
        return dependencies.get(doId);
    }
    
    /**
     * True only when the config entry is an ArrayList containing doId. The int is boxed to
     * Integer, so only Integer elements of that value match.
     */
    public static boolean isBusinessFeature(int doId)
    {
        boolean result = false;
        Object arrayObj = EdoConfig2.getAppConfig().get("business-features");
        if(arrayObj instanceof ArrayList)
        {
            result = ((ArrayList) arrayObj).contains(doId);
        }
        return result;
    }
    
    /**
     * Same rule as isBusinessFeature, read from the "premium-features" config entry.
     */
    public static boolean isPremiumFeature(int doId)
    {
        boolean result = false;
        Object arrayObj = EdoConfig2.getAppConfig().get("premium-features");
        if(arrayObj instanceof ArrayList)
        {
            result = ((ArrayList) arrayObj).contains(doId);
        }
        return result;
    }
    
    /**
     * Looks up the user's preference under the decimal doId and passes it to the recipe together
     * with the current access type.
     */
    private void updateRecipeActiveState(Recipe r)
    {
        UserPreference up = UserManager.getInstance().getPreference("" + r.doId);
        r.updateActiveState(UserManager.getInstance().getAccessType(), up);
    }
    
    /**
     * Writes doId, displayName and description of each loaded recipe to simple_recipe.json. A
     * failed write is only printed, and the caller is not told.
     */
    public void genSimpleRecipe()
    {
        List<Map<String,Object>> simpleRecipes = new ArrayList<Map<String,Object>>();
        for(Recipe r:recipes.values())
        {
            Map<String,Object> data = new HashMap<String, Object>();
            data.put("doId", r.doId);
            data.put("displayName", r.displayName);
            data.put("description", r.description);
            simpleRecipes.add(data);
        }
        File file = AQUtility.getContext().getFileStreamPath("simple_recipe.json");
        try
        {
            EdoUtilities.jsonMapper().writeValue(file, simpleRecipes);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
