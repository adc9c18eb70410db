// Stand-in for the business platform (kd.bos): runs an operation on the records it is given, with
// the plugins registered for entity.operation in opplugins.properties. It writes no status field of
// its own.
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {
	public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] dataEntities,
			OperateOption option) {
		OperationResult result = new OperationResult();
		List<AbstractOperationServicePlugIn> plugins = plugins(entity + "." + opKey);
		AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
		try {
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.initialize(result, option);
				plugin.onPreparePropertys(new PreparePropertysEventArgs());
				plugin.onAddValidators(validators);
			}
			List<DynamicObject> passed = new ArrayList<>(Arrays.asList(dataEntities));
			for (AbstractValidator validator : validators.getValidators()) {
				validator.initialize(opKey, passed.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new));
				validator.validate();
				validator.getErrors().forEach(result::addErrorInfo);
				passed.removeIf(validator::isRefused);
			}
			if (!result.getAllErrorInfo().isEmpty()) {
				result.setSuccess(false);
				if (passed.isEmpty()) {
					return result;
				}
			}
			DynamicObject[] data = passed.toArray(new DynamicObject[0]);
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, data));
			}
			// These writes run outside any transaction, so a KDException thrown afterwards by
			// endOperationTransaction is caught below with the records already stored. The
			// platform would roll its transaction back instead.
			for (DynamicObject record : data) {
				if ("delete".equals(opKey)) {
					MemoryStore.delete(entity, new QFilter("id", "=", record.getPkValue()).toArray());
				} else {
					MemoryStore.save(record);
				}
			}
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.endOperationTransaction(new EndOperationTransactionArgs(opKey, data));
			}
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, data));
			}
		} catch (KDException e) {
			result.setSuccess(false);
			result.setMessage(e.getMessage());
			result.setShowMessage(true);
		}
		return result;
	}

	/** A new instance of each plugin class registered for the key, as the platform makes them. */
	private static List<AbstractOperationServicePlugIn> plugins(String key) {
		Properties registry = new Properties();
		try (InputStream in = OperationServiceHelper.class.getResourceAsStream("/opplugins.properties")) {
			registry.load(in);
			List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
			for (String name : registry.getProperty(key, "").split(",")) {
				if (!name.trim().isEmpty()) {
					plugins.add((AbstractOperationServicePlugIn) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
				}
			}
			return plugins;
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException("opplugins.properties: " + key, e);
		}
	}
}
