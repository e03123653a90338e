package com.fendenex.environet.evo.svc;

/**
 * Flags for differentiating build features specifically GeistCORE and
 * GeistASSETS.
 */
public enum SystemFeature {
   /**
    * Build flag for GeistCore.
    */
   CORE,

   /**
    * Build flag for GeistASSETS.
    */
   ASSETS,

   /**
    * Build flag for tenant or multi-system monitors.
    */
   TENANTS,

   /**
    * Build flag for the multi-server version.
    */
   MULTISERVER
}
