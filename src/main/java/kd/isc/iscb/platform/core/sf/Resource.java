/*
 * Base type for the resources a flow imports. Each keeps its category, id, code and title, and
 * each subclass decides through eval what value scripts see. ResourceCategory.create builds the
 * concrete subclasses, and ServiceFlowParser keys them by alias in the flow's attributes.
 */
package kd.isc.iscb.platform.core.sf;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;

/**
 * 流程或 API 引入的资源（数据源、WebAPI、自定义函数等）：在脚本中以别名使用其值
 */
public abstract class Resource {
	private final ResourceCategory category;
	private final long id;
	private final String name;
	private final String title;

	protected Resource(ResourceCategory category, long id, String name, String title) {
		this.category = category;
		this.id = id;
		this.name = name;
		this.title = title;
	}

	/** 资源在脚本中的值 */
	public abstract Object eval(ScriptContext ctx);

	public ResourceCategory getCategory() {
		return category;
	}

	public long getId() {
		return id;
	}

	/** 资源的编码 */
	public String name() {
		return name;
	}

	public String getTitle() {
		return title;
	}
}
