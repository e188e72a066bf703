/*
 * Spring session factory bean that makes Hibernate obtain its connections through
 * DataSourceConnectionProvider.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.persistence.DataSourceConnectionProvider;

import org.hibernate.SessionFactory;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;

public class SessionFactoryBean extends LocalSessionFactoryBean {

    @Override
    protected SessionFactory buildSessionFactory(LocalSessionFactoryBuilder sfb) {
        // Set just before the superclass builds the factory, so the built factory picks up this
        // provider class.
        getConfiguration()
            .setProperty("hibernate.connection.provider_class", DataSourceConnectionProvider.class.getName());
        return super.buildSessionFactory(sfb);
    }
}
