/*
 * Lists the kinds of integration resources a content search can scan, and runs the scan for one
 * kind. Each constant pairs a searcher with a localized title. The searcher supplies the query
 * SQL, turns a row into a SearchItem and names the fields. search opens a connection to the ISCB
 * data source and streams the query's rows. It has the searcher test each row against the job's
 * keyword, passes matched items to a MatchItemBatchWriter, and updates the job's checked and
 * matched counts. count runs the same query as a count, giving the number of rows a search would
 * check.
 */
package kd.isc.iscb.platform.core.content;

import java.sql.Connection;
import java.util.Collections;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.content.job.ContentSearchJob;
import kd.isc.iscb.platform.core.content.searcher.ApiCallerEventSearcher;
import kd.isc.iscb.platform.core.content.searcher.ApiCallerMQSearcher;
import kd.isc.iscb.platform.core.content.searcher.ApiCallerTimerSearcher;
import kd.isc.iscb.platform.core.content.searcher.CustomFunctionSearcher;
import kd.isc.iscb.platform.core.content.searcher.DataCompSearcher;
import kd.isc.iscb.platform.core.content.searcher.DataCopySearcher;
import kd.isc.iscb.platform.core.content.searcher.DataCopyTriggerSearcher;
import kd.isc.iscb.platform.core.content.searcher.DataFlowResourceSearcher;
import kd.isc.iscb.platform.core.content.searcher.ExportFileSearcher;
import kd.isc.iscb.platform.core.content.searcher.ExportFileTriggerSearcher;
import kd.isc.iscb.platform.core.content.searcher.ExternalApiSearcher;
import kd.isc.iscb.platform.core.content.searcher.ImportFileSearcher;
import kd.isc.iscb.platform.core.content.searcher.MQBillDataPubSearcher;
import kd.isc.iscb.platform.core.content.searcher.MQBillDataSubSearcher;
import kd.isc.iscb.platform.core.content.searcher.MQPublisherSearcher;
import kd.isc.iscb.platform.core.content.searcher.MQSubscriberSearcher;
import kd.isc.iscb.platform.core.content.searcher.MetaSchemaSearcher;
import kd.isc.iscb.platform.core.content.searcher.ScriptApiSearcher;
import kd.isc.iscb.platform.core.content.searcher.ServiceFlowSearcher;
import kd.isc.iscb.platform.core.content.searcher.ValueConversionRuleSearcher;
import kd.isc.iscb.platform.core.content.searcher.WebApiSearcher;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * SearchItem uses the constant's name as the stored resource type. It also uses that name as the
 * entity it queries for a resource's number and name, so renaming a constant changes both.
 */
public enum ResourceType {

	/**
	 * Every constant follows the same pattern: searcher() builds a new searcher bound to the
	 * constant, and getTitle() loads a localized label by its resource key.
	 */
	isc_data_copy {
		@Override
		public ContentSearcher searcher() {
			return new DataCopySearcher(this);
		}

		@Override
		public String getTitle() {
			return ResManager.loadKDString("数据集成方案", "ResourceType_1", "isc-iscb-platform-core");
		}
	},

	isc_service_flow {
		@Override
		public ContentSearcher searcher() {
			return new ServiceFlowSearcher(this);
		}

		@Override
		public String getTitle() {
			return ResManager.loadKDString("服务流程", "ResourceType_2", "isc-iscb-platform-core");
		}
	},

	isc_value_conver_rule {
		@Override
		public ContentSearcher searcher() {
			return new ValueConversionRuleSearcher(this);
		}

		@Override
		public String getTitle() {
			return ResManager.loadKDString("值转换规则", "ResourceType_3", "isc-iscb-platform-core");
		}
	},

	isc_data_copy_trigger {
		@Override
		public ContentSearcher searcher() {
			return new DataCopyTriggerSearcher(this);
		}

		@Override
		public String getTitle() {
			return ResManager.loadKDString("启动方案", "ResourceType_4", "isc-iscb-platform-core");
		}
	},

	isc_metadata_schema {
		@Override
		public ContentSearcher searcher() {
			return new MetaSchemaSearcher(this);
		}

		@Override
		public String getTitle() {
			return ResManager.loadKDString("集成对象", "ResourceType_5", "isc-iscb-platform-core");
		}
	},

	iscx_resource {
		@Override
		public ContentSearcher searcher() {
			return new DataFlowResourceSearcher(this);
		}

		@Override
		public String getTitle() {
			return ResManager.loadKDString("数据流资源", "ResourceType_6", "isc-iscb-platform-core");
		}
	},

	isc_apic_script {
		@Override
		public ContentSearcher searcher() {
			return new ScriptApiSearcher(this);
		}

		@Override
		public String getTitle() {
			return ResManager.loadKDString("自定义API", "ResourceType_7", "isc-iscb-platform-core");
		}
	},

	isc_apic_for_external_api {
		@Override
		public ContentSearcher searcher() {
			return new ExternalApiSearcher(this);
		}

		@Override
		public String getTitle() {
			return ResManager.loadKDString("外部系统API", "ResourceType_9", "isc-iscb-platform-core");
		}
	},

	isc_apic_webapi {
		@Override
		public ContentSearcher searcher() {
			return new WebApiSearcher(this);
		}

		@Override
		public String getTitle() {
			return ResManager.loadKDString("WebAPI登记", "ResourceType_10", "isc-iscb-platform-core");
		}
	},

	isc_custom_function {
		@Override
		public ContentSearcher searcher() {
			return new CustomFunctionSearcher(this);
		}

		@Override
		public String getTitle() {
			return ResManager.loadKDString("自定义函数", "ResourceType_11", "isc-iscb-platform-core");
		}
	},

	isc_call_api_by_timer {
		@Override
		public ContentSearcher searcher() {
			return new ApiCallerTimerSearcher(this);
		}

		@Override
		public String getTitle() {
			return ResManager.loadKDString("API任务（定时）", "ResourceType_12", "isc-iscb-platform-core");
		}
	},

	isc_call_api_by_evt {
		@Override
		public ContentSearcher searcher() {
			return new ApiCallerEventSearcher(this);
		}

		@Override
		public String getTitle() {

			return ResManager.loadKDString("API任务（事件触发）", "ResourceType_13", "isc-iscb-platform-core");
		}
	},

	isc_call_api_by_mq {
		@Override
		public ContentSearcher searcher() {
			return new ApiCallerMQSearcher(this);
		}

		@Override
		public String getTitle() {
			return ResManager.loadKDString("API任务（MQ）", "ResourceType_14", "isc-iscb-platform-core");
		}
	},

	isc_mq_publisher {
		@Override
		public ContentSearcher searcher() {
			return new MQPublisherSearcher(this);
		}

		@Override
		public String getTitle() {
			return ResManager.loadKDString("消息发布主题", "ResourceType_15", "isc-iscb-platform-core");
		}
	},

	isc_mq_subscriber {
		@Override
		public ContentSearcher searcher() {
			return new MQSubscriberSearcher(this);
		}

		@Override
		public String getTitle() {
			return ResManager.loadKDString("消息订阅主题", "ResourceType_16", "isc-iscb-platform-core");
		}
	},

	isc_mq_bill_data_pub {
		@Override
		public ContentSearcher searcher() {
			return new MQBillDataPubSearcher(this);
		}

		@Override
		public String getTitle() {
			return ResManager.loadKDString("单据消息发布", "ResourceType_17", "isc-iscb-platform-core");
		}
	},

	isc_mq_bill_data_sub {
		@Override
		public ContentSearcher searcher() {
			return new MQBillDataSubSearcher(this);
		}

		@Override
		public String getTitle() {
			return ResManager.loadKDString("单据消息订阅", "ResourceType_18", "isc-iscb-platform-core");
		}
	},

	isc_data_comp {
		@Override
		public ContentSearcher searcher() {
			return new DataCompSearcher(this);
		}

		@Override
		public String getTitle() {
			return ResManager.loadKDString("数据对比方案", "ResourceType_19", "isc-iscb-platform-core");
		}
	},

	isc_export_file {
		@Override
		public ContentSearcher searcher() {
			return new ExportFileSearcher(this);
		}

		@Override
		public String getTitle() {
			return ResManager.loadKDString("数据导出方案", "ResourceType_20", "isc-iscb-platform-core");
		}
	},

	isc_export_file_trigger {
		@Override
		public ContentSearcher searcher() {
			return new ExportFileTriggerSearcher(this);
		}

		@Override
		public String getTitle() {
			return ResManager.loadKDString("数据导出任务", "ResourceType_21", "isc-iscb-platform-core");
		}
	},

	isc_import_file {
		@Override
		public ContentSearcher searcher() {
			return new ImportFileSearcher(this);
		}

		@Override
		public String getTitle() {
			return ResManager.loadKDString("数据导入方案", "ResourceType_22", "isc-iscb-platform-core");
		}
	};

	/**
	 * Returns a new instance on each call, and innerFindMatchItems and SearchItem call it
	 * repeatedly. Nothing set on one returned searcher is seen through a later call.
	 */
	public abstract ContentSearcher searcher();

	/**
	 * Also used in the message SearchItem throws when one resource has too many match locations.
	 */
	public abstract String getTitle();

	/**
	 * The connection is closed in a finally block, so it is released whether the scan finishes,
	 * fails or is stopped by a cancel check.
	 */
	public void search(ContentSearchJob job) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			findMatchItems(cn, job);
		} finally {
			DbUtil.close(cn);
		}
	}

	/**
	 * Counts the rows of the searcher's query, with no parameters, on a connection of its own.
	 * This equals the number of rows search will check if the data does not change in between.
	 */
	public long count() {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			return DbUtil.executeCount(cn, searcher().getQuerySql(), Collections.emptyList(), Collections.emptyList());
		} finally {
			DbUtil.close(cn);
		}
	}

	/**
	 * The query takes empty parameter and type lists. The reader is closed in its own finally
	 * block, before search closes the connection it reads from.
	 */
	private void findMatchItems(Connection cn, ContentSearchJob job) {
		ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, searcher().getQuerySql(), Collections.emptyList(),
				Collections.emptyList());
		try {
			innerFindMatchItems(reader, job);
		} finally {
			DbUtil.close(reader);
		}
	}

	/**
	 * Loops until read() returns null, which ends the result.
	 */
	private void innerFindMatchItems(ObjectReader<DataRow> reader, ContentSearchJob job) {
		MatchItemBatchWriter writer = new MatchItemBatchWriter(2);
		DataRow data = reader.read();
		while (data != null) {
			// Checked before every row, so a cancelled job stops between rows. If this throws, the
			// flush below is skipped, but the callers' finally blocks still close the reader and
			// the connection.
			SignalManager.checkCancelSignal();

			// Counted before the match test, so non-matching rows are included; for example, 10
			// rows with 3 hits give 10 checked and 3 matched.
			job.incCheckedCount();

			// A new searcher is built for each row. Its convert decides whether the row matches
			// and records the locations in the returned item.
			SearchItem item = searcher().convert(data, job.getKeyword());
			if (item.isMatched()) {
				writer.write(item);
				job.incMatchedCount();
			}
			data = reader.read();
		}
		// Runs once, after the last row, and only when the loop ends without an exception.
		writer.flush();
	}
}
