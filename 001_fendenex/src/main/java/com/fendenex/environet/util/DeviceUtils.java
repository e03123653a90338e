/*
 * Looks up a device's control points and finds device components through a BQL query. Point
 * lookups read only the direct BControlPoint children of the folder returned by
 * EnvironetUtils.getPointsFolder, and they return an empty list when there is no folder.
 */
package com.fendenex.environet.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.baja.control.BControlPoint;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

public class DeviceUtils
{
   public static List<BControlPoint> getPoints(BComponent device)
   {
      List<BControlPoint> devicePoints = new ArrayList<>();

      BComponent pointsFolder = EnvironetUtils.getPointsFolder(device);
      if (pointsFolder != null)
      {
         BControlPoint[] points = pointsFolder.getChildren(BControlPoint.class);
         Collections.addAll(devicePoints, points);
      }

      return devicePoints;
   }

   /**
    * Matches the display name exactly, case-sensitively, as rendered in the given context. Several
    * points may share a name, so all matches are returned.
    */
   public static List<BControlPoint> getPoints(BComponent device, String pointDisplayName, Context cx)
   {
      List<BControlPoint> matchingPoints = new ArrayList<>();

      BComponent pointsFolder = EnvironetUtils.getPointsFolder(device);
      if (pointsFolder != null)
      {
         BControlPoint[] points = pointsFolder.getChildren(BControlPoint.class);
         for (BControlPoint point : points)
         {
            if (point.getDisplayName(cx).equals(pointDisplayName))
            {
               matchingPoints.add(point);
            }
         }
      }

      return matchingPoints;
   }

   /**
    * Selects DeviceData components except those whose parent is a RackCollection. A null or empty
    * uuid list adds no filter and so returns all such devices. Otherwise an IN clause on the uuid
    * string is appended with "and".
    */
   public static List<BComponent> getAllDevices(List<String> uuids)
   {
      StringBuilder queryBuilder = new StringBuilder("station:|slot:/|bql:select from environetCore:DeviceData");
      queryBuilder.append(" where parent.type != environetBilling:RackCollection");

      if (uuids != null && !uuids.isEmpty())
      {
         queryBuilder.append(" and ");
         queryBuilder.append(EnvironetUtils.getBqlWhereInClause(uuids, "uuid.toString", false));
      }

      return EnvironetUtils.getDevices(queryBuilder.toString());
   }
}
