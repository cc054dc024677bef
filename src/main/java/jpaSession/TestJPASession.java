/*
 * Builds a Drools knowledge base from classpath rule files and creates a JPA-persisted stateful
 * session inside a JTA user transaction. It feeds five string events into an entry point and then
 * reloads that session by id in a second transaction. The constructor must run first: it points
 * JNDI at Bitronix, starts the pooled H2 data source and fills the Environment that both the
 * create and load methods pass to the persistence service.
 */
package jpaSession;

import bitronix.tm.TransactionManagerServices;
import bitronix.tm.resource.jdbc.PoolingDataSource;

import javax.naming.InitialContext;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.transaction.UserTransaction;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.drools.KnowledgeBase;
import org.drools.KnowledgeBaseConfiguration;
import org.drools.KnowledgeBaseFactory;
import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderError;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.conf.EventProcessingOption;
import org.drools.io.ResourceFactory;
import org.drools.persistence.jpa.JPAKnowledgeService;
import org.drools.runtime.Environment;
import org.drools.runtime.KnowledgeSessionConfiguration;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.conf.ClockTypeOption;

public class TestJPASession {

    /**
     * Stored in env, where the JPA session service looks it up.
     */
    EntityManagerFactory emf;

    /**
     * Shared by createKnowledgeSession and loadKnowledgeSession, so both use the same persistence
     * unit and transaction manager.
     */
    Environment env;

    Logger log;
    
    PoolingDataSource ds;

    public TestJPASession() {

        PropertyConfigurator.configure("log4j.properties");

        // Must be set before any new InitialContext(), or the later lookup of
        // java:comp/UserTransaction would not go through the Bitronix context.
        System.setProperty("java.naming.factory.initial",
                "bitronix.tm.jndi.BitronixInitialContextFactory");

        ds = new PoolingDataSource();
        ds.setUniqueName("jdbc/processInstanceDS");
        ds.setClassName("org.h2.jdbcx.JdbcDataSource");

        // The pool opens at most three connections.
        ds.setMaxPoolSize(3);
        // Lets connections be used outside a JTA transaction as well.
        ds.setAllowLocalTransactions(true);
        ds.getDriverProperties().put("user", "sa");
        ds.getDriverProperties().put("password", "CHANGE_ME");
        ds.getDriverProperties().put("URL", "jdbc:h2:file:/opt/db/h2/test");
        // Opens the pool before the persistence unit is created below.
        ds.init();

        

        emf = Persistence.createEntityManagerFactory("org.jbpm.persistence.jpa");
        env = KnowledgeBaseFactory.newEnvironment();
        env.set("drools.persistence.jpa.EntityManagerFactory", emf);
        env.set("drools.transaction.TransactionManager",TransactionManagerServices.getTransactionManager());

        // createKnowledgeBase logs through this field, so it only works on a fully constructed
        // instance.
        log = Logger.getLogger(this.getClass());
    }

    public static void main(String[] args) {
    		
    		// Runs the single test; any exception is caught, printed with its stack trace and
    		// reported as a failure message.
    		TestJPASession test = new TestJPASession();
    		try{
    			test.testLoadSessionWithFactsInEntryPoint();
    			System.out.println("testLoadSessionWithFactsInEntryPoint passed");
    		}catch(Exception e){
    			System.err.println("testLoadSessionWithFactsInEntryPoint fail");
    			e.printStackTrace();
    		}
    		test.emf.close();
    		test.ds.close();
    		TransactionManagerServices.getTransactionManager().shutdown();
    		
		}
    
	public void testLoadSessionWithFactsInEntryPoint() throws Exception {

		UserTransaction ut = (UserTransaction) new InitialContext()
		.lookup("java:comp/UserTransaction");
		ut.begin();
		KnowledgeBase kbase;
		StatefulKnowledgeSession ksession;
		int sessionId;
		try {
			// STREAM mode treats inserted facts as events on a timeline, as CEP rules expect.
			kbase = createKnowledgeBase(EventProcessingOption.STREAM,
					"jpaSession/cepRules.drl");

			ksession = createKnowledgeSession(ClockTypeOption.get("realtime"),
			                                                              kbase);

			// The id is taken before dispose so the second transaction can find the stored session.
			sessionId = ksession.getId();
			// Inserts "#0" through "#4", firing rules after each insert so every event is matched as
			// it arrives.
			for (int i = 0; i < 5; i++) {
				ksession.getWorkingMemoryEntryPoint("eventStream").insert("#" + i);
				ksession.fireAllRules();
			}

			// The session is disposed before commit, so its state is written within this transaction.
			ksession.dispose();
		} catch (Exception e) {
			ut.rollback();
			throw e;
		}
		ut.commit();
		
		log.info("Created session with id=" + sessionId);
		
		// reload the persisted session in a new transaction
		ut = (UserTransaction) new InitialContext()
		.lookup("java:comp/UserTransaction");
		ut.begin();
		try {
			// Reloading needs the same knowledge base and clock type the session was created with.
			ksession = loadKnowledgeSession(sessionId,
	                ClockTypeOption.get("realtime"),
	                kbase);
			ksession.dispose();
		} catch (Exception e) {
			ut.rollback();
			throw e;
		}
		ut.commit();

		
		
	}

    
    public KnowledgeBase createKnowledgeBase(EventProcessingOption processingOption, String... resources) {

        KnowledgeBuilder kbuilder = KnowledgeBuilderFactory.newKnowledgeBuilder();

        for(String res : resources){

            // Types are chosen by suffix: "jpaSession/cepRules.drl" ends with "drl" and is added
            // as DRL; any other suffix is logged and skipped without stopping the build.
            if(res.endsWith("bpmn2")){
                kbuilder.add(ResourceFactory.newClassPathResource(res), ResourceType.BPMN2);
            } else if(res.endsWith("drl")){
                kbuilder.add(ResourceFactory.newClassPathResource(res), ResourceType.DRL);
            } else {
                log.error(res + " can not load to knowledge base");    
            }
        }
        
        // Any compile error is logged at fatal level and the JVM exits with status 1, so no
        // knowledge base is returned.
        if (kbuilder.getErrors().size() > 0) {
            for (KnowledgeBuilderError error : kbuilder.getErrors()) {
                log.fatal(error);
            }
            System.exit(1);
        }

        KnowledgeBaseConfiguration confBase = KnowledgeBaseFactory.newKnowledgeBaseConfiguration();

        confBase.setOption(processingOption);
        KnowledgeBase kbase = KnowledgeBaseFactory.newKnowledgeBase(confBase);
        kbase.addKnowledgePackages(kbuilder.getKnowledgePackages());

        return kbase;
    }

    public StatefulKnowledgeSession createKnowledgeSession(ClockTypeOption clockType, KnowledgeBase kbase) {
        KnowledgeSessionConfiguration conf = KnowledgeBaseFactory.newKnowledgeSessionConfiguration();
        conf.setOption(clockType);
        // The new session is stored through the env's EntityManagerFactory, which gives it the id
        // later read with getId.
        return JPAKnowledgeService.newStatefulKnowledgeSession(kbase, conf, env);
    }

    public StatefulKnowledgeSession loadKnowledgeSession(int id, ClockTypeOption clockType,
                                                         KnowledgeBase kbase) {
        KnowledgeSessionConfiguration conf = KnowledgeBaseFactory.newKnowledgeSessionConfiguration();
        conf.setOption(clockType);

        // The id must belong to a session committed earlier through the same env.
        return JPAKnowledgeService.loadStatefulKnowledgeSession(id, kbase, conf, env);
    }

}
