// Stand-in for the Cosmic platform's flex data type.
package kd.bos.entity;

public class FlexEntityType extends EntityType {
}
