package kd.isc.iscb.platform.core.dc.f.script;

import kd.isc.iscb.platform.core.fn.UnprovidedFunction;

/** 数据文件的脚本函数：本模块只注册它，不定义其处理 */
public class CreateDataFileJobFnc extends UnprovidedFunction {
}
