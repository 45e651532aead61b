package com.ali.dpath.rule;

/**
 * Element of EnvRule's legacy list. Nothing reads it any more.
 */
@Deprecated
public class EnvAppRule {
}
