/*
 * Edits a device's event rules in steps shown as fragments: EventsFragment lists the events by
 * group, EventAttributesFragment fills in an event's attributes, and the summary step holds its
 * actions. onCreate finds the device from the deviceId extra, finishing if it is unknown, parses
 * its current rules and requests the driver's events and the device's attribute values; both
 * answers arrive through onEvent. openEvent loads the chosen event's existing rule into the shared
 * action list, and saveRule writes the whole rule list and the attribute string back, then returns
 * to the events list. The event, attribute string and enabled flag survive recreation through the
 * saved state.
 */
package com.weldenor.aladdinmobile.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.adapter.AddActionAdaper;
import com.weldenor.aladdinmobile.form.DevicesPreferencesForm;
import com.weldenor.aladdinmobile.fragment.BaseFragment;
import com.weldenor.aladdinmobile.fragment.DeviceEventsRulesSummary;
import com.weldenor.aladdinmobile.fragment.SaveMenuFragment;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.aladdinmobile.model.AddActionHeaderItem;
import com.weldenor.aladdinmobile.model.AddActionItem;
import com.weldenor.aladdinmobile.model.Command;
import com.weldenor.aladdinmobile.model.EventGroup;
import com.weldenor.aladdinmobile.model.EventsFactory;
import com.weldenor.aladdinmobile.model.RedisEvent;
import com.weldenor.aladdinmobile.model.Rule;
import com.weldenor.aladdinmobile.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event rules of one device (extra deviceId): pick one of its driver's events, fill in the event's
 * attributes, then the actions to run when it happens. Rules and attribute values are written to
 * the gateway on save.
 */
public class DevicePreferencesEventsActivity extends CommandSetupActivity implements EventListener {

    /**
     * Fragment tags; saveRule pops the back stack down to the entry named EVENTS, keeping that
     * entry.
     */
    private static final String EVENTS = "EventsFragment";
    private static final String ATTRIBUTES = "EventAttributesFragment";
    private static final String SUMMARY = "DeviceEventsRulesSummary";

    /**
     * Filled from the EVENTS_LOADED message; empty until then, so the events list starts blank.
     */
    private List<EventGroup> eventGroups = new ArrayList<EventGroup>();
    /**
     * Parsed from the device's ifttt JSON; saveRule edits this list and writes all of it back.
     */
    private List<Rule> rules = new ArrayList<Rule>();
    /**
     * The event being edited, null when none; after recreation it comes from the saved state.
     */
    private RedisEvent event;
    /**
     * The device's attribute values string, edited through the attributes form and written on save
     * when not null.
     */
    private String argsString;
    /**
     * Enabled flag of the rule being edited; a new rule starts enabled.
     */
    private boolean ruleEnabled = true;
    private int registerID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Device ruleDevice = app.findDeviceByID(getIntent().getStringExtra("deviceId"));
        if (ruleDevice == null) {
            finish();
            return;
        }
        // Kept on the application, and getRuleDevice reads it from there.
        app.setRuleDevice(ruleDevice);
        readRules(ruleDevice.getIfttt());
        // Starts from the cached values; a saved state or a later EVENTS_ATTRVALUES message may
        // replace them.
        argsString = ruleDevice.getAttrvalues();
        if (savedInstanceState != null) {
            event = (RedisEvent) savedInstanceState.getSerializable("event");
            argsString = savedInstanceState.getString("argsString");
            ruleEnabled = savedInstanceState.getBoolean("ruleEnabled", true);
        } else {
            // Only on a fresh start, since after recreation the fragment manager already holds the
            // restored fragments.
            setFragment(new EventsFragment(), EVENTS);
        }

        // Registered from onCreate to onDestroy, so replies still arrive while another screen
        // covers this one.
        registerID = AladdinEventBus.register(this);
        // Both requests go out on every creation, including after a rotation.
        app.redisGetDeviceEventsAndRules(ruleDevice.getDeviceClass());
        app.redisGetDeviceAttrValues(ruleDevice.getID());
    }

    @Override
    protected void onDestroy() {
        AladdinEventBus.unregister(registerID);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("event", event);
        outState.putString("argsString", argsString);
        outState.putBoolean("ruleEnabled", ruleEnabled);
    }

    private void readRules(String ifttt) {
        rules.clear();
        // No ifttt value leaves the list empty; on a JSON error the rules parsed before the bad
        // entry stay in the list.
        if (ifttt == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(ifttt);
            for (int i = 0; i < array.length(); i++) {
                rules.add(new Rule(array.getJSONObject(i), app));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEvent(int eventId, Bundle bundle, boolean isBroadcasted) {
        // Both handled events carry their payload under EXTRA_BUNDLED_MESSAGE; an event without
        // one is ignored.
        String message = bundle != null ? bundle.getString("EXTRA_BUNDLED_MESSAGE") : null;
        if (eventId == EventConstants.EVENTS_LOADED && message != null) {
            eventGroups = EventsFactory.getEventsFromLUA(message);
            android.app.Fragment current = getCurrentFragment();
            // If the events list is in front it is rebuilt now; otherwise it reads eventGroups
            // again in its next onStart.
            if (current instanceof EventsFragment) {
                ((EventsFragment) current).loadView();
            }
        } else if (eventId == EventConstants.EVENTS_ATTRVALUES && message != null) {
            // The device always gets the fresh values, but argsString follows only when no event
            // is open, so a late reply does not replace the string an edit in progress uses.
            getRuleDevice().setAttrvalues(message);
            if (event == null) {
                argsString = message;
            }
        }
    }

    @Override
    protected int getTitleId() {
        return R.string.DeviceRulesAndEvents;
    }

    @Override
    protected String getSetupStepName() {
        return SUMMARY;
    }

    public RedisEvent getEvent() {
        return event;
    }

    public Device getRuleDevice() {
        return app.getRuleDevice();
    }

    public void setArgsString(String argsString) {
        this.argsString = argsString;
    }

    public String getArgsString() {
        return argsString;
    }

    public boolean isRuleEnabled() {
        return ruleEnabled;
    }

    public void setRuleEnabled(boolean ruleEnabled) {
        this.ruleEnabled = ruleEnabled;
    }

    /**
     * Matches by event name; returns the first rule with that condition, or null.
     */
    private Rule findRule(String condition) {
        for (Rule rule : rules) {
            if (condition.equals(rule.getCondition())) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Starts editing the rule of an event: its attributes first when it has some.
     */
    private void openEvent(RedisEvent redisEvent) {
        event = redisEvent;
        Rule rule = findRule(event.getName());
        // A new list, so adding or removing actions does not change the stored rule's list until
        // saveRule replaces the rule.
        setActionList(rule != null ? new ArrayList<Command>(rule.getActions()) : new ArrayList<Command>());
        // A new rule starts enabled; an existing one keeps its flag.
        ruleEnabled = rule == null || rule.isEnabled();
        // Clears any action being edited from a previous event before the next step opens.
        setCommand(null);
        setEditionMode(false);
        setCommandId(-1);
        setDevice(getRuleDevice());
        // No params, or the empty JSON array "[]", skips the attributes step.
        if (event.getParams() == null || event.getParams().equals("[]")) {
            setFragment(new DeviceEventsRulesSummary(), SUMMARY);
        } else {
            setFragment(new EventAttributesFragment(), ATTRIBUTES);
        }
    }

    /**
     * Writes the device's rules, with this event's rule replaced, and its event attribute values.
     */
    public void saveRule() {
        // Requires event to be set by openEvent; the old rule for this event name is dropped and
        // the new one appended, so the edited rule moves to the end of the list.
        Rule rule = findRule(event.getName());
        if (rule != null) {
            rules.remove(rule);
        }
        // Copies actionList so later edits of the shared list do not reach the saved rule.
        rules.add(new Rule(ruleEnabled, event.getName(), new ArrayList<Command>(actionList)));

        // If a rule fails to convert, the error dialog is shown and nothing is sent to the
        // gateway.
        JSONArray array = new JSONArray();
        try {
            for (Rule r : rules) {
                array.put(new JSONObject(r.toJSONString()));
            }
        } catch (JSONException e) {
            DialogManager.showDialog(this, R.string.Error, R.string.ErrorOccurred);
            return;
        }
        String deviceId = getRuleDevice().getID();
        // Values are URL-encoded: the gateway's HTTP front decodes each part of the command path.
        app.redisExecuteScript(String.format(Constants.REDIS_SET_DEVICE_IFTTT, deviceId, Uri.encode(array.toString())));
        // The local device copy is updated at once, so the next creation of this screen reads the
        // saved rules from it.
        getRuleDevice().setIfttt(array.toString());
        // Attribute values are written only when known; null skips that write.
        if (argsString != null) {
            app.redisExecuteScript(String.format(Constants.REDIS_SET_DEVICE_EVENT_ATTRS, deviceId, Uri.encode(argsString)));
            getRuleDevice().setAttrvalues(argsString);
        }
        // Cleared before popping, so a later EVENTS_ATTRVALUES reply updates argsString again.
        event = null;
        getFragmentManager().popBackStack(EVENTS, 0);
    }

    /**
     * The driver's events, grouped.
     */
    public static class EventsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

        /**
         * Parallel to the adapter items: each position holds the EventGroup of a header row or the
         * RedisEvent of an entry row.
         */
        private List<Object> rows = new ArrayList<Object>();
        private ListView listView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.choose_scene_switch_fragment, container, false);
            listView = (ListView) view.findViewById(android.R.id.list);
            listView.setOnItemClickListener(this);
            return view;
        }

        @Override
        public void onStart() {
            super.onStart();
            ((AladdinActivity) getActivity()).updateTitle(R.string.DeviceRulesAndEvents);
            loadView();
        }

        void loadView() {
            List<AddActionItem> items = new ArrayList<AddActionItem>();
            rows.clear();
            // Reads the activity's current eventGroups; a null group or one without events is
            // skipped, header included.
            for (EventGroup group : ((DevicePreferencesEventsActivity) getActivity()).eventGroups) {
                if (group == null || group.getEvents() == null) {
                    continue;
                }
                items.add(new AddActionHeaderItem(group.getGroup()));
                rows.add(group);
                for (RedisEvent redisEvent : group.getEvents()) {
                    items.add(new AddActionItem(redisEvent.getLabel()));
                    rows.add(redisEvent);
                }
            }
            // A new adapter per load, so the rows always match the items just built.
            listView.setAdapter(new AddActionAdaper(getActivity(), items));
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Header rows hold an EventGroup and ignore taps.
            if (rows.get(position) instanceof RedisEvent) {
                ((DevicePreferencesEventsActivity) getActivity()).openEvent((RedisEvent) rows.get(position));
            }
        }

        @Override
        public String getName() {
            return EVENTS;
        }
    }

    /**
     * The attributes of the chosen event; save goes on to the rule's summary.
     */
    public static class EventAttributesFragment extends SaveMenuFragment {

        private DevicesPreferencesForm form;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            setHasOptionsMenu(true);
            DevicePreferencesEventsActivity activity = (DevicePreferencesEventsActivity) getActivity();
            View view = inflater.inflate(R.layout.scrollview, container, false);
            // The form is built on each view creation from the activity and the application's
            // Redis handle.
            form = new DevicesPreferencesForm(activity, activity.getApp().getRedis());
            ((ScrollView) view.findViewById(R.id.scrollview)).addView(form);
            return view;
        }

        @Override
        public void onStart() {
            // Titles the screen with the event's label, so event must be set, which openEvent or
            // the restored state ensures before this fragment starts.
            super.onStart();
            ((AladdinActivity) getActivity()).updateTitle(((DevicePreferencesEventsActivity) getActivity()).getEvent().getLabel());
        }

        @Override
        protected void onSave() {
            // The form handles the save; this fragment only forwards the menu action.
            form.onSaveBtnClick();
        }

        @Override
        public String getName() {
            return ATTRIBUTES;
        }
    }
}
