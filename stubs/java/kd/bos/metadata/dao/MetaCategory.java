// Stand-in for the Cosmic platform's metadata kinds.
package kd.bos.metadata.dao;

public enum MetaCategory {
	Form, Entity
}
