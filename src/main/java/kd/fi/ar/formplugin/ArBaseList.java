package kd.fi.ar.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 应收单据列表插件基类
 */
public class ArBaseList extends AbstractListPlugin {
}
