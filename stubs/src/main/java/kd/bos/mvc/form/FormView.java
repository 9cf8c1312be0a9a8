// Stand-in for the platform's form view: opens a form by its id from metadata/forms.json, creates its
// plug-in, fires its events in the platform's order, takes the user's acts and keeps what it shows.
package kd.bos.mvc.form;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;

public class FormView implements IFormView {
    private static final JSONObject FORMS = EntityMetadataCache.readAll("metadata/forms.json");
    protected final JSONObject meta;
    protected final AbstractFormPlugin plugin;
    private final FormShowParameter showParameter;
    private final Model model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Map.Entry<String, Object>> actions = new ArrayList<>();
    private String confirmMessage;
    private ConfirmCallBackListener confirmListener;
    private FormOperate lastOperate;

    /** Opens the form that the parameter names, as the platform does when a user opens it. */
    public static FormView open(FormShowParameter parameter) {
        JSONObject meta = FORMS.getJSONObject(parameter.getFormId());
        if (meta == null) {
            throw new IllegalArgumentException("no form metadata for " + parameter.getFormId());
        }
        FormView view = meta.getString("template").contains("treelist") ? new ListView(parameter, meta) : new FormView(parameter, meta);
        view.open();
        return view;
    }

    protected FormView(FormShowParameter showParameter, JSONObject meta) {
        this.showParameter = showParameter;
        this.meta = meta;
        this.model = new Model();
        try {
            plugin = (AbstractFormPlugin) Class.forName(meta.getString("plugin")).getDeclaredConstructor().newInstance();
            JSONObject controlTypes = meta.getJSONObject("controls");
            for (String key : controlTypes == null ? List.<String>of() : controlTypes.keySet()) {
                controls.put(key, (Control) Class.forName(controlTypes.getString(key)).getConstructor(String.class).newInstance(key));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create form " + showParameter.getFormId(), e);
        }
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            fields.forEach(model.data::set);
        }
        plugin.setView(this);
    }

    protected void open() {
        EventObject e = new EventObject(this);
        plugin.registerListener(e);
        plugin.afterCreateNewData(e);
        plugin.beforeBindData(e);
        plugin.afterBindData(e);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public String getEntityId() {
        return meta.getString("template");
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public Control getControl(String key) {
        return controls.get(key);
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return pageCache.get(key);
            }

            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public <T> T getService(Class<T> type) {
        // Each call on the returned proxy is only appended to actions and nothing reaches a
        // client, unlike the platform, where the proxy's calls go to the client; asking for a type
        // the lambda does not implement fails the cast with ClassCastException.
        IClientViewProxy proxy = (name, param) -> actions.add(new AbstractMap.SimpleEntry<>(name, param));
        return type.cast(proxy);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    /** Runs beforeDoOperation, the operation unless cancelled, then afterDoOperation. */
    @Override
    public void invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        lastOperate = operate;
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugin.beforeDoOperation(before);
        if (!before.isCancel()) {
            plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, execute(operate)));
        }
    }

    /** The operation itself: a form's own operations ("donothing_...") do nothing more. */
    protected OperationResult execute(FormOperate operate) {
        return new OperationResult();
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        confirmMessage = message;
        confirmListener = listener;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    /** The user clicks a toolbar item or button; an item with an operation key then runs it. */
    public void clickItem(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        plugin.beforeItemClick(before);
        if (!before.isCancel()) {
            plugin.itemClick(new ItemClickEvent(this, itemKey, operationKey));
            if (operationKey != null) {
                invokeOperation(operationKey);
            }
        }
    }

    /** The user answers the open confirm. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = Objects.requireNonNull(confirmListener, "no confirm is open");
        confirmMessage = null;
        confirmListener = null;
        plugin.confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    /** The form shown last is closed with its return data. */
    public void closeShownForm(Object returnData) {
        FormShowParameter shown = shownForms.get(shownForms.size() - 1);
        if (shown.getCloseCallBack() != null) {
            plugin.closedCallBack(new ClosedCallBackEvent(this, shown.getCloseCallBack().getActionId(), returnData));
        }
    }

    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<Map.Entry<String, Object>> getActions() {
        return actions;
    }

    public FormOperate getLastOperate() {
        return lastOperate;
    }

    private class Model implements IDataModel {
        private final DynamicObject data = new DynamicObject(showParameter.getFormId());
        private boolean initializing;

        @Override
        public Object getValue(String key) {
            return data.get(key);
        }

        /** Fires propertyChanged when the value changes, except between beginInit and endInit. */
        @Override
        public void setValue(String key, Object value) {
            Object old = data.get(key);
            data.set(key, value);
            if (!initializing && !Objects.equals(old, value)) {
                plugin.propertyChanged(new PropertyChangedArgs(() -> key));
            }
        }

        @Override
        public DynamicObject getDataEntity() {
            return data;
        }

        @Override
        public void beginInit() {
            initializing = true;
        }

        @Override
        public void endInit() {
            initializing = false;
        }
    }
}
