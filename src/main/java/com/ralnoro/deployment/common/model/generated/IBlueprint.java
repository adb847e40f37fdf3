package com.ralnoro.deployment.common.model.generated;

/**
 * A blueprint: the document that tells the agent what software to install.
 */
public interface IBlueprint {
}
