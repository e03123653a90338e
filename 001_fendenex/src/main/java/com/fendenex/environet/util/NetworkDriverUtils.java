package com.fendenex.environet.util;

import java.util.ArrayList;
import java.util.List;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.BDriverContainer;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

/**
 * Looks up device networks in the running station.
 */
public class NetworkDriverUtils
{

  /**
   * Get the first DeviceNetwork of the given class.
   * @param deviceNetworkClass the network class to query for.
   * @return The first network found using the passed in network class.
   */
  public static BDeviceNetwork getNetworkByClass( Class<? extends BDeviceNetwork> deviceNetworkClass ) {

      BDeviceNetwork network = null;

      List<BDeviceNetwork> deviceNetworks = getAllNetworks();

      if( deviceNetworkClass != null ) {

          for( BDeviceNetwork deviceNetwork : deviceNetworks ) {

              if(deviceNetworkClass.isAssignableFrom(deviceNetwork.getClass())) {
                  network = deviceNetwork;
                  break;
              }

          }

      }

      return network;
  }

  /*
  Get all the networks of the first driver container, excluding oBIX networks
   */
  private static List<BDeviceNetwork> getAllNetworks(){

      List<BDeviceNetwork> networks = new ArrayList<>();

      BStation station = Sys.getStation();
      BDriverContainer driverContainer = null;
      if(station!= null) {
          BDriverContainer[] driverContainers = station.getChildren(BDriverContainer.class);
          if (driverContainers.length > 0) {
              driverContainer = driverContainers[0];
          }
      }

      if(driverContainer!= null) {
          BDeviceNetwork[] deviceNetworks = driverContainer.getChildren(BDeviceNetwork.class);
          for (BDeviceNetwork deviceNetwork : deviceNetworks) {
              // oBIX networks are left out, so getNetworkByClass can never return one, even when
              // asked for BObixNetwork.
              if (!(deviceNetwork instanceof BObixNetwork)) {
                  networks.add(deviceNetwork);
              }
          }
      }

      return networks;

  }
  
}
