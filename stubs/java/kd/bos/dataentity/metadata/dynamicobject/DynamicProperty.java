// Stand-in for the Cosmic platform's entity property: a column of the entity's table with a kind
// (text, mltext, long, int, decimal, bool, datetime, combo, ref, flex, entry) and, for references, the referenced entity.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
	private String name;
	private String alias;
	private String kind;
	private String refEntity;
	private LocaleString displayName;
	private IDataEntityType parent;
	private DynamicObjectType itemType;
	private boolean refKeyText;

	public void init(String name, String alias, String kind, String refEntity, String displayName,
			IDataEntityType parent) {
		this.name = name;
		this.alias = alias;
		this.kind = kind;
		this.refEntity = refEntity;
		this.displayName = new LocaleString(displayName == null ? name : displayName);
		this.parent = parent;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	@Override
	public int getOrdinal() {
		return parent.getProperties().indexOf(this);
	}

	public String getKind() {
		return kind;
	}

	/** The referenced entity of a reference property. */
	public String getRefEntity() {
		return refEntity;
	}

	/** The row type of an entry property. */
	public DynamicObjectType getItemType() {
		return itemType;
	}

	public void setItemType(DynamicObjectType itemType) {
		this.itemType = itemType;
	}

	/** Whether the referenced entity has a text key. */
	public boolean isRefKeyText() {
		return refKeyText;
	}

	public void setRefKeyText(boolean refKeyText) {
		this.refKeyText = refKeyText;
	}

	public boolean isRef() {
		return "ref".equals(kind) || "flex".equals(kind);
	}

	public boolean isEntry() {
		return "entry".equals(kind);
	}

	public String getSqlType() {
		switch (kind) {
		case "ref":
		case "flex":
			return refKeyText ? "VARCHAR" : "BIGINT";
		case "long":
			return "BIGINT";
		case "int":
			return "INT";
		case "decimal":
			return "DECIMAL(23,10)";
		case "bool":
			return "BOOLEAN";
		case "datetime":
			return "TIMESTAMP";
		default:
			return "VARCHAR";
		}
	}

	/** The value of a new object. */
	public Object getDefaultValue() {
		switch (kind) {
		case "long":
			return 0L;
		case "int":
			return 0;
		case "decimal":
			return BigDecimal.ZERO;
		case "bool":
			return Boolean.FALSE;
		case "text":
		case "mltext":
		case "combo":
			return "";
		default:
			return null;
		}
	}
}
