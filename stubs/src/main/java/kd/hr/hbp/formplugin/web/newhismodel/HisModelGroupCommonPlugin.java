// Stand-in for the HR platform's HisModelGroupCommonPlugin: base of history-model tree lists.
package kd.hr.hbp.formplugin.web.newhismodel;

import kd.bos.list.plugin.StandardTreeListPlugin;

public class HisModelGroupCommonPlugin extends StandardTreeListPlugin {
}
