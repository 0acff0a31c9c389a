/*
 * Text-parameter dialog using HDialogParamEntry's value, default and error accessors unchanged.
 */
package com.velvevo.m.ge.agent.param.text;

import com.velvevo.m.ge.agent.param.HDialogParamEntry;

public class HDialogParamText extends HDialogParamEntry {

}
