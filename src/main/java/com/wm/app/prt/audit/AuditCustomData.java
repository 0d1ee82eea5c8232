/*
 * Turns a step's logged field definitions into custom data audit records whose values are read
 * from the pipeline. For each definition, getCustomFields resolves a pipeline path and
 * recurseIDataArray walks it segment by segment, fanning out over document lists. At each leaf,
 * addLoggedFieldRecords converts the value to a string, number or timestamp through getCustomField
 * and builds one record per value. Records are published to the audit subsystem when
 * Storage.useAuditSubsystem is set; otherwise each value is also put into ProcessAuditCache as it
 * is built. A loop iteration above 0 marks records as loop data, and anything else marks them as
 * process data.
 */
package com.wm.app.prt.audit;

import com.wm.app.prt.StepPipeline;
import com.wm.app.prt.model.PRTLoggedFieldDef;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.cache.ProcessAuditCache;
import com.wm.app.prt.storage.cache.StepLoggedFieldAudit;
import com.wm.app.prt.storage.cache.StepLoopLoggedFieldAudit;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.app.prt.util.TypeConversions;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.StringUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class AuditCustomData {

	/**
	 * Pairs a converted value with the record key that names its type. The value may be a single
	 * value, an array, or null when conversion failed.
	 */
	static class CustomField {
		protected Object value;

		protected String type;

		public CustomField(final Object value, final String type) {
			this.value = value;
			this.type = type;
		}
	}

	private AuditCustomData() {
	}

	/**
	 * Logs fields for a step outside a loop by passing loop iteration 0. Records are published
	 * only when the audit subsystem is in use, but they go to OptimizeLogging whenever tracking is
	 * enabled, whatever that setting is.
	 */
	public static void logCustomData(final String pid, final String sid, final Integer sIter,
			final PRTLoggedFieldDef[] log, final boolean logInput, final IData pipe, final boolean trackingEnabled) {
		final IData[] customFields = getCustomFields(pid, sid, sIter, 0, log, logInput, pipe);
		if (Storage.useAuditSubsystem) {
			for (int i = 0; i < customFields.length; i++) {
				AuditLogging.publishAudit(customFields[i]);
			}
		}
		if (trackingEnabled) {
			OptimizeLogging.logCustomData(pid, sid, sIter, customFields);
		}
	}

	/**
	 * Works like logCustomData but uses the caller's loop iteration, so a value above 0 yields
	 * loop data records and loop cache entries. This method sends nothing to OptimizeLogging.
	 */
	public static void logCustomLoopData(final String pid, final String sid, final Integer sIter, final Integer lIter,
			final PRTLoggedFieldDef[] log, final boolean logInput, final IData pipe) {

		final IData[] customFields = getCustomFields(pid, sid, sIter, lIter, log, logInput, pipe);
		if (Storage.useAuditSubsystem) {
			for (int i = 0; i < customFields.length; i++) {
				AuditLogging.publishAudit(customFields[i]);
			}
		}
	}

	/**
	 * Collects the records for every definition in log into one array, in definition order; an
	 * empty log yields an empty array.
	 */
	private static IData[] getCustomFields(final String pid, final String sid, final Integer sIter,
			final Integer lIter, final PRTLoggedFieldDef[] log, final boolean logInput, final IData pipe) {
		final ArrayList list = new ArrayList();
		for (int i = 0; i < log.length; i++) {
			final String docName = StringUtils.convertNullToEmpty(log[i].docName);

			// resolve the pipeline path of the logged field
			String path = null;
			// For definitions flagged isTN, the path is built from fieldID rather than from
			// fieldName.
			if (log[i].isTN) {
				path = StepPipeline.getPath(0, log[i].docName, log[i].fieldID);

				// sender and receiver IDs are logged as the profile name from the process roles
				if ("SenderID".equals(log[i].fieldID)
						|| "ReceiverID".equals(log[i].fieldID)) {
					// The value at the built path is taken as a profile id and compared with the
					// ProfileID of each entry under ProcessData/Roles.
					final String profileId = (String)PRTExpressionEval.getFieldUsingPath(pipe, path);
					final IDataCursor pipeCursor = pipe.getCursor();
					final IData pdata = IDataUtil.getIData(pipeCursor, "ProcessData");
					pipeCursor.destroy();
					IData roles = null;
					if (pdata != null) {
						final IDataCursor pdataCursor = pdata.getCursor();
						roles = IDataUtil.getIData(pdataCursor, "Roles");
						pdataCursor.destroy();
					}

					// find the role with the matching profile id
					if (roles != null && profileId != null) {
						final IDataCursor rolesCursor = roles.getCursor();
						rolesCursor.first();
						// Entries that are not documents are skipped. The first match redirects
						// the path to that role's ProfileName, for example
						// ProcessData/Roles/Buyer/ProfileName for a role keyed Buyer; with no
						// match, the path stays as first built.
						do {
							if (rolesCursor.getValue() instanceof IData && profileId.equals(
									IDataUtil.get(((IData) rolesCursor.getValue()).getCursor(), "ProfileID"))) {
								path = new StringBuffer().append("ProcessData").append("/")
										.append("Roles").append("/").append(rolesCursor.getKey()).append("/")
										.append("ProfileName").toString();
								break;
							}
						} while (rolesCursor.next());
						rolesCursor.destroy();
					}
				}
			} else if ("".equals(docName)) {
				// With no document name, the field name alone is used as the path.
				path = log[i].fieldName;
			} else {
				path = StepPipeline.getPath(2, log[i].docName, log[i].fieldName);
			}
			// The final null argument means no prefix of the path has been resolved yet.
			recurseIDataArray(pid, sid, sIter, lIter, list, log[i], logInput, pipe, path, null);
		}
		final IData[] ary = new IData[list.size()];
		list.toArray(ary);
		return ary;
	}

	/**
	 * Reads the value at the fully indexed path, converts it, and appends one record per value to
	 * list. A null value, an unsupported type or a null conversion result is logged through JL and
	 * adds nothing.
	 */
	private static void addLoggedFieldRecords(final String pid, final String sid, final Integer sIter, final Integer lIter,
			final List list, final PRTLoggedFieldDef log, final boolean logInput, final Object pipeObj,
			final String path) {
		// get field value and convert it to the type from the logged field definition
		final Object untypedVal = PRTExpressionEval.getFieldUsingPath((IData)pipeObj, path);

		if (untypedVal == null) {
			JL.logGeneral(5, 26, new Object[] { log.docName, log.fieldName, path });
		} else {
			final CustomField customField = AuditCustomData.getCustomField(log, untypedVal);
			// only proceed for a supported field type with a converted value
			if (customField != null && customField.value != null) {
				final boolean useAuditSys = Storage.useAuditSubsystem;
				// An array result becomes one record per element, each with its index appended to
				// the path. For example, a two-element array at Price yields records for Price[0]
				// and Price[1].
				if (customField.value instanceof Object[]) {
					final Object[] result = (Object[])customField.value;
					for (int m = 0; m < result.length; m++) {
						final String indexedPath = path + "[" + m + "]";
						list.add(createLoggedFieldAuditRecord(pid, sid, sIter, lIter, log, logInput, customField.type,
								result[m], indexedPath));
						// Without the audit subsystem, each value is also cached as a step entry
						// or a loop entry, chosen by the same lIter test that picks the record
						// type.
						if (!useAuditSys) {
							if (lIter.intValue() > 0) {
								ProcessAuditCache.put(createStepLoopLoggedFieldAuditCacheRecord(pid, sid, sIter, lIter,
										log, customField.type, result[m], logInput));
							} else {
								ProcessAuditCache.put(createStepLoggedFieldAuditCacheRecord(pid, sid, sIter, log,
										customField.type, result[m], logInput));
							}
						}
					}
				} else {
					list.add(createLoggedFieldAuditRecord(pid, sid, sIter, lIter, log, logInput, customField.type,
							customField.value, path));
					if (!useAuditSys) {
						if (lIter.intValue() > 0) {
							ProcessAuditCache.put(createStepLoopLoggedFieldAuditCacheRecord(pid, sid, sIter, lIter, log,
									customField.type, customField.value, logInput));
						} else {
							ProcessAuditCache.put(createStepLoggedFieldAuditCacheRecord(pid, sid, sIter, log,
									customField.type, customField.value, logInput));
						}
					}
				}
			} else {
				// unsupported field type or value not convertible
				JL.logGeneral(5, 28, new Object[] { untypedVal.getClass().getName(),
						Integer.valueOf(log.fieldType), untypedVal });
			}
		}
	}

	/**
	 * Picks the constructor by type tag. Anything other than a string or number tag is cast to
	 * Date, which covers the Timestamp values produced under DATE_VALUE.
	 */
	private static StepLoggedFieldAudit createStepLoggedFieldAuditCacheRecord(final String pid, final String sid,
			final Integer sIter, final PRTLoggedFieldDef log, final String fieldType, final Object fieldValue,
			final boolean logInput) {
		if (AuditConstants.STRING_VALUE.equals(fieldType)) {
			return new StepLoggedFieldAudit(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid), sid, sIter,
					log.docName, log.fieldName, log.fieldAlias, (String)fieldValue, Boolean.valueOf(logInput));
		}
		if (AuditConstants.NUMBER_VALUE.equals(fieldType)) {
			return new StepLoggedFieldAudit(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid), sid, sIter,
					log.docName, log.fieldName, log.fieldAlias, (Double)fieldValue, Boolean.valueOf(logInput));
		}
		return new StepLoggedFieldAudit(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid), sid, sIter,
				log.docName, log.fieldName, log.fieldAlias, (Date)fieldValue, Boolean.valueOf(logInput));
	}

	/**
	 * This is the loop version of the step cache record: it adds the loop iteration and uses the
	 * same dispatch on the type tag.
	 */
	private static StepLoopLoggedFieldAudit createStepLoopLoggedFieldAuditCacheRecord(final String pid,
			final String sid, final Integer sIter, final Integer lIter, final PRTLoggedFieldDef log,
			final String fieldType, final Object fieldValue, final boolean logInput) {
		if (AuditConstants.STRING_VALUE.equals(fieldType)) {
			return new StepLoopLoggedFieldAudit(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid), sid,
					sIter, lIter, log.docName, log.fieldName, log.fieldAlias, (String)fieldValue,
					Boolean.valueOf(logInput));
		}
		if (AuditConstants.NUMBER_VALUE.equals(fieldType)) {
			return new StepLoopLoggedFieldAudit(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid), sid,
					sIter, lIter, log.docName, log.fieldName, log.fieldAlias, (Double)fieldValue,
					Boolean.valueOf(logInput));
		}
		return new StepLoopLoggedFieldAudit(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid), sid, sIter,
				lIter, log.docName, log.fieldName, log.fieldAlias, (Date)fieldValue, Boolean.valueOf(logInput));
	}

	/**
	 * The value is stored under the key named by fieldType, so a number lands under NumberValue
	 * and a timestamp under DateValue. Instance ID and iteration are both derived from pid through
	 * AuditLogging.
	 */
	private static IData createLoggedFieldAuditRecord(final String pid, final String sid, final Integer sIter,
			final Integer lIter, final PRTLoggedFieldDef log, final boolean logInput, final String fieldType,
			final Object fieldValue, final String path) {
		// build the custom data audit record
		final IData data = IDataFactory.create();
		final IDataCursor dataCur = data.getCursor();
		// The record type switches on the loop iteration, and only loop records get a
		// LoopIteration entry.
		if (lIter.intValue() > 0) {
			dataCur.insertAfter("AuditRecordType", AuditConstants.RECTYPE_CUSTOMLOOPDATA);
			dataCur.insertAfter(AuditConstants.LOOP_ITERATION, lIter);
		} else {
			dataCur.insertAfter("AuditRecordType", AuditConstants.RECTYPE_CUSTOMPROCESSDATA);
		}
		dataCur.insertAfter(AuditConstants.INSTANCE_ID, AuditLogging.getProcessID(pid));
		dataCur.insertAfter(AuditConstants.INSTANCE_ITERATION, AuditLogging.getIteration(pid));
		dataCur.insertAfter(AuditConstants.STEP_ID, sid);
		dataCur.insertAfter(AuditConstants.STEP_ITERATION, sIter);
		dataCur.insertAfter(fieldType, fieldValue);
		dataCur.insertAfter(AuditConstants.FIELD_VALUE_FLAG, AuditConstants.FIELD_VALUE_FLAG_VAL);
		if (logInput) {
			dataCur.insertAfter(AuditConstants.INPUT_FIELD, AuditConstants.INPUT_FIELD_INPUT);
		} else {
			dataCur.insertAfter(AuditConstants.INPUT_FIELD, AuditConstants.INPUT_FIELD_OUTPUT);
		}
		dataCur.insertAfter(AuditConstants.FIELD_NAME, log.fieldName);
		dataCur.insertAfter(AuditConstants.FIELD_ALIAS, log.fieldAlias);
		dataCur.insertAfter(AuditConstants.DOCUMENT_NAME, log.docName);
		dataCur.insertAfter(AuditConstants.PATH, path);
		dataCur.destroy();
		return data;
	}

	/**
	 * Maps the definition's fieldType code to a converter: 0 for string, 1 for number, 2 for
	 * timestamp and 3 for binary. Any other code returns null, which the caller logs as
	 * unsupported.
	 */
	private static CustomField getCustomField(final PRTLoggedFieldDef log, final Object untypedVal) {
		CustomField customField;
		switch (log.fieldType) {
		case 0:
			customField = getCustomFieldAsString(untypedVal);
			break;
		case 1:
			customField = getCustomFieldAsNumber(untypedVal);
			break;
		case 2:
			customField = getCustomFieldAsTimestamp(untypedVal);
			break;
		case 3:
			customField = getCustomFieldAsBinary(untypedVal);
			break;
		default:
			customField = null;
		}
		return customField;
	}

	/**
	 * Binary fields are recorded as text under STRING_VALUE, in the same way as string fields.
	 */
	private static CustomField getCustomFieldAsBinary(final Object untypedVal) {
		Object typedVal;
		if (untypedVal instanceof Boolean) {
			if (((Boolean)untypedVal).booleanValue()) {
				typedVal = "true";
			} else {
				typedVal = "false";
			}
		} else if (untypedVal instanceof Object[]) {
			typedVal = TypeConversions.objectToStringArray(untypedVal);
		} else {
			// A byte array is decoded with the platform default charset; any other object fails
			// the cast and falls back to toString. Only this single-value text goes through
			// trimField.
			String text;
			try {
				text = new String((byte[])untypedVal);
			} catch (final Exception ex) {
				text = untypedVal.toString();
			}
			typedVal = AuditLogging.trimField(text, AuditAdmin.getStringValueLen());
		}
		return new CustomField(typedVal, AuditConstants.STRING_VALUE);
	}

	/**
	 * The timestamp converter returns -1 on failure, which leaves typedVal null, so the caller
	 * logs the value instead of recording it.
	 */
	private static CustomField getCustomFieldAsTimestamp(final Object untypedVal) {
		Object typedVal = null;
		if (untypedVal instanceof Object[]) {
			typedVal = TypeConversions.objectToTimestampArray(untypedVal);
		} else {
			final long milliSec = TypeConversions.objectToTimestamp(untypedVal);
			if (milliSec != -1L) {
				typedVal = new Timestamp(milliSec);
			}
		}
		return new CustomField(typedVal, AuditConstants.DATE_VALUE);
	}

	/**
	 * Arrays go through objectToNumberArray and single values through objectToNumber, and the
	 * result is tagged NUMBER_VALUE.
	 */
	private static CustomField getCustomFieldAsNumber(final Object untypedVal) {
		Object typedVal;
		if (untypedVal instanceof Object[]) {
			typedVal = TypeConversions.objectToNumberArray(untypedVal);
		} else {
			typedVal = TypeConversions.objectToNumber(untypedVal);
		}
		return new CustomField(typedVal, AuditConstants.NUMBER_VALUE);
	}

	/**
	 * Booleans become "true" or "false"; any other single value is converted with toString and
	 * trimmed to AuditAdmin's string value length.
	 */
	private static CustomField getCustomFieldAsString(final Object untypedVal) {
		Object typedVal;
		if (untypedVal instanceof Object[]) {
			typedVal = TypeConversions.objectToStringArray(untypedVal);
		} else if (untypedVal instanceof Boolean) {
			if (((Boolean)untypedVal).booleanValue()) {
				typedVal = "true";
			} else {
				typedVal = "false";
			}
		} else {
			typedVal = AuditLogging.trimField(untypedVal.toString(), AuditAdmin.getStringValueLen());
		}

		return new CustomField(typedVal, AuditConstants.STRING_VALUE);
	}

	/**
	 * Walks path one slash-separated segment at a time, resolving each segment against the
	 * pipeline after the prefix already held in idxPath. A document list fans out into one branch
	 * per entry, a single document descends one level, and any other result ends the walk. For
	 * example, Order/Items/Price where Items holds two documents resolves Order, then Order/Items,
	 * then Order/Items[0]/Price and Order/Items[1]/Price, and each of the last two is passed to
	 * addLoggedFieldRecords.
	 */
	private static void recurseIDataArray(final String pid, final String sid, final Integer sIter, final Integer lIter,
			final List list, final PRTLoggedFieldDef log, final boolean logInput, final Object pipe, final String path,
			final String idxPath) {
		Object result = null;

		// An empty remaining path means the last segment resolved to a document or list, so no
		// record is made for it.
		if (path == null || path.equals("")) {
			return;
		}
		// When there is no slash, the whole remaining path is the last segment.
		final int idx = path.indexOf('/') > -1 ? path.indexOf('/') : path.length();

		final String nextToken = path.substring(0, idx);
		String remainingPath = path.substring(idx);

		if (remainingPath.length() > 0 && remainingPath.charAt(0) == '/') {
			remainingPath = remainingPath.substring(1, remainingPath.length());
		}
		final String newPath = (idxPath != null && !idxPath.equals("") ? idxPath + "/" : "") + nextToken;

		result = PRTExpressionEval.getFieldUsingPath((IData)pipe, newPath);
		if (result instanceof IData[]) {
			final int docListLength = ((IData[])result).length;
			for (int i = 0; i < docListLength; i++) {
				final String indexedPath = newPath + "[" + i + "]";
				recurseIDataArray(pid, sid, sIter, lIter, list, log, logInput, pipe, remainingPath, indexedPath);
			}
		} else if (result instanceof IData) {
			recurseIDataArray(pid, sid, sIter, lIter, list, log, logInput, pipe, remainingPath, newPath);
		} else {
			// A leaf or null result ends the walk here: any unread segments are dropped, and
			// records are built from the prefix reached so far.
			addLoggedFieldRecords(pid, sid, sIter, lIter, list, log, logInput, pipe, newPath);
		}
	}
}
