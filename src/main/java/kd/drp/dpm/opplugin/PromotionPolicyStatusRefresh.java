/*
 * A scheduled task that ends expired promotion policies. It finds the policies with status D whose
 * endtime is before the current time and, in a new transaction, sets their FPOLICYSTATUS to E
 * through one batch SQL update on the "drp" route.
 */
package kd.drp.dpm.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.TimeServiceHelper;

public class PromotionPolicyStatusRefresh extends AbstractTask {

    private static final DBRoute DPM_DBROUTE = new DBRoute("drp");

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) throws KDException{
        Date nowTime = TimeServiceHelper.now();
        QFilter filter = new QFilter("policystatus","=","D");
        filter.and(new QFilter("endtime","<",nowTime));
        Set<Object> policyids = new HashSet<>();
        // The DataSet is closed by try-with-resources once the ids are read.
        try(DataSet set = ORM.create().queryDataSet("","dpm_policy","id",filter.toArray())){
            for (Row row:set){
                policyids.add(row.get("id"));
            }
        }
        // When nothing has expired, the task returns without opening a transaction.
        if (0 == policyids.size()){
            return;
        }
        // The update runs in its own transaction. On any failure it is marked for rollback and the
        // error is rethrown, so none of the batch is committed.
        try(TXHandle h = TX.requiresNew()) {
            try{
                //更新促销政策
                List<Object[]> paramsList = new ArrayList<>(policyids.size());
                // The status column is written directly with SQL rather than through a disable
                // operation, so this task does not remove the policies' dpm_policyvaliddays rows.
                String updatesql = "UPDATE T_DPM_POLICY  SET FPOLICYSTATUS = ?   WHERE FID = ? ";
                for (Object object : policyids) {
                    // Each parameter row is {"E", policy id}, matching the two placeholders in
                    // order.
                    List<Object> dataValueList = new ArrayList<>(2);
                    dataValueList.add("E");
                    dataValueList.add(object);
                    paramsList.add(dataValueList.toArray());
                }
                DB.executeBatch(DPM_DBROUTE, updatesql, paramsList);
            }catch (Throwable ex) {
                h.markRollback();
                throw ex;
            }
        }
    }

}
