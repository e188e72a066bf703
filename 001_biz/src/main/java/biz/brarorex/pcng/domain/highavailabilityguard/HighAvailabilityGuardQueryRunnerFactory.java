/*
 * Returns a new commons-dbutils QueryRunner on each create call, behind an interface.
 */
package biz.brarorex.pcng.domain.highavailabilityguard;

import org.apache.commons.dbutils.QueryRunner;

public interface HighAvailabilityGuardQueryRunnerFactory {
    QueryRunner create();

    public class HighAvailabilityGuardQueryRunnerFactoryImpl implements HighAvailabilityGuardQueryRunnerFactory {
        @Override
        public QueryRunner create() {
            // No DataSource is given, so callers pass their own Connection to each query.
            return new QueryRunner();
        }
    }
}
