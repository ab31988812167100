package org.eclipse.rtsc.xdctools.managedbuild.core;

/**
 * An application template offered by an RTSC product.
 */
public interface IRTSCApplicationTemplateInfo {
}
