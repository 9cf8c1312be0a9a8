// Stand-in for the platform's message centre: each sent message is stored as a row of "msg_message".
package kd.bos.servicehelper.workflow;

import kd.bos.orm.DataStore;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    public static Long sendMessage(MessageInfo message) {
        return (Long) DataStore.insert("msg_message", "title", String.valueOf(message.getMessageTitle()), "type", message.getType(),
                "content", message.getContent(), "sendtime", message.getSendTime(), "notifytype", message.getNotifyType(),
                "template", message.getTemplateNumber(), "entitynumber", message.getEntityNumber(),
                "bizdataid", message.getBizDataId(), "receiver", String.valueOf(message.getParams().get("phone"))).getPkValue();
    }
}
