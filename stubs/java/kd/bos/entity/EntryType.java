// Stand-in for the Cosmic platform's entry type: a child table (fentryid, fid, fseq) of an entity.
package kd.bos.entity;

public class EntryType extends EntityType {
}
