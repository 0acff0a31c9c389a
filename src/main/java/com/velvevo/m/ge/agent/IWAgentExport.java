package com.velvevo.m.ge.agent;

import com.velvevo.m.co.agent.IWAgent;

/**
 * Agent qui s'exporte pendant une génération : ses dialogues (IWADialogExport) produisent les
 * pages de la publication.
 */
public interface IWAgentExport extends IWAgent {
}
