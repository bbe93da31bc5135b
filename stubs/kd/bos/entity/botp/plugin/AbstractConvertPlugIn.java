// Stand-in for the platform's kd.bos.entity.botp.plugin.AbstractConvertPlugIn: the base of conversion (BOTP) plug-ins.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public class AbstractConvertPlugIn {
    public void afterConvert(AfterConvertEventArgs e) {
    }
}
