// Replacement for ISC's utility module: the event trigger of a connection.
package kd.isc.iscb.util.bean;

public class EachTriggerInfo {
}
