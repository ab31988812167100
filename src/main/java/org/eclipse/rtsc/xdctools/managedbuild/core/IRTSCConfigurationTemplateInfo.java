package org.eclipse.rtsc.xdctools.managedbuild.core;

/**
 * A configuration template offered by an RTSC product.
 */
public interface IRTSCConfigurationTemplateInfo {
}
