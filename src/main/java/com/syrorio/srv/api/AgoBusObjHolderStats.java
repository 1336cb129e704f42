/*
 * Defines the statistics descriptor for business object holders, with one shared instance. The
 * static block builds that instance, registers each statistic, and stores the int returned by
 * addStatistic in the matching public constant. Callers get the instance through getDescriptor and
 * use the constants to name statistics.
 */
package com.syrorio.srv.api;

import com.syrorio.rts.rtsutil.AgoStatisticsDescriptor;

public class AgoBusObjHolderStats extends com.syrorio.rts.rtsutil.AgoStatisticsDescriptor
{
    /**
     * Holds the single shared instance; getDescriptor returns it once class initialization has
     * finished.
     */
    private static final AgoBusObjHolderStats g_statsDescriptor;

    /**
     * These are blank finals, so each must be assigned exactly once in the static block. Adding a
     * constant here without a matching addStatistic call there fails to compile.
     */
    public static final int
        BUSCLASS_ACTIVE,
        BUSCLASS_ADD,
        BUSCLASS_REMOVE,

        TRIGGER_INVOKED_EVENTS,
        TRIGGER_SERVER_EVENTS,
        TRIGGER_CLUSTER_EVENTS,
        TRIGGER_SCHEDULE_EVENTS,
        TRIGGER_DATASRC_EVENTS,
        TRIGGER_TABLE_EVENTS,
        TRIGGER_SERVLET_EVENTS,
        TRIGGER_MAIL_EVENTS
        ;

    /**
     * Private, so the static block is the only place an instance is created.
     */
    private AgoBusObjHolderStats(String newName, String newDescription)
    {
        super(newName, newDescription);
    }

    public static AgoBusObjHolderStats getDescriptor()
    {
        return g_statsDescriptor;
    }

    static
    {
        AgoBusObjHolderStats temp = new AgoBusObjHolderStats("Business Object Holder", "Statistics related to Triggered Business Object processing");

        // Unlike the other registrations, this one passes a third argument, 2, to an addStatistic
        // overload.
        BUSCLASS_ACTIVE = temp.addStatistic(
            "BusClass.Active",
            "Current number of active business object classes in this object holder",
            2);
        BUSCLASS_ADD= temp.addStatistic(
            "BusClass.Add",
            "Number of business object classes added in this object holder");
        BUSCLASS_REMOVE= temp.addStatistic(
            "BusClass.Remove",
            "Number of business object classes removed from this Object holder");
        TRIGGER_INVOKED_EVENTS = temp.addStatistic(
            "Trigger.Invoked.Events",
            "Number of Invoked-Triggered events are invoked on the business objects in this holder");
        TRIGGER_SERVER_EVENTS = temp.addStatistic(
            "Trigger.Server.Events",
            "Number of Server-Triggered events are invoked on the business objects in this holder");
        TRIGGER_CLUSTER_EVENTS = temp.addStatistic(
            "Trigger.Cluster.Events",
            "Number of Cluster-Triggered events are invoked on the business objects in this holder");
        TRIGGER_SCHEDULE_EVENTS = temp.addStatistic(
            "Trigger.Schedule.Events",
            "Number of Shedule-Triggered events are invoked on the business objects in this holder");
        TRIGGER_DATASRC_EVENTS = temp.addStatistic(
            "Trigger.DataSrc.Events",
            "Number of Data-Source-Triggered events are invoked on the business objects in this holder");
        TRIGGER_TABLE_EVENTS = temp.addStatistic(
            "Trigger.Table.Events",
            "Number of Table-Triggered events are invoked on the business objects in this holder");
        TRIGGER_SERVLET_EVENTS = temp.addStatistic(
            "Trigger.Servlet.Events",
            "Number of Servlet-Triggered events are invoked on the business objects in this holder");
        TRIGGER_MAIL_EVENTS = temp.addStatistic(
            "Trigger.Mail.Events",
            "Number of Mail-Triggered events are invoked on the business objects in this holder");
        // Published last, so the shared field holds the descriptor only after all eleven
        // statistics are registered.
        g_statsDescriptor = temp;
    }
}
