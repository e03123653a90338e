/*
 * Stand-in for the SMI compiler's compilation monitor (com.snmp4j.smi API), which no registry
 * serves; written from its one caller in this repo, MibManager, which passes none (null).
 */
package com.snmp4j.smi;

/**
 * Follows the progress of a compilation. This stand-in reports no progress to it.
 */
public interface CompilationMonitor
{
}
