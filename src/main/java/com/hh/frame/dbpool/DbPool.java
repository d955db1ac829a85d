/*
 * Fixed-size JDBC connection pool that binds one connection to each calling thread through a
 * ThreadLocal. The constructor opens maxNum connections with replaceConn and starts a background
 * thread that runs checkConnection every 3 seconds. getFromPool returns the thread's bound
 * connection or claims the first idle one; putToPool clears the binding and restores auto-commit.
 * checkConnection reclaims connections whose owning thread has died and reopens idle ones that are
 * null or closed.
 */
package com.hh.frame.dbpool;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.LM;
import com.hh.frame.common.util.SleepUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

public class DbPool {
	
	
	private String name;

	private ThreadLocal<ConnectionBean> threadCtrl = new ThreadLocal<ConnectionBean>();	// 线程对连接的占用

	/**
	 * Filled once in the constructor with maxNum beans indexed 0..maxNum-1; later code replaces
	 * connections inside beans rather than adding or removing beans.
	 */
	private Vector<ConnectionBean> connV;

	private String dbUrl;
	
	private Properties props = new Properties();
	
	private JdbcBean jdbcBean;

	public DbPool(String name ,int maxNum, JdbcBean jb) throws Exception {
	    this.name = name;
		this.jdbcBean = jb;
		connV = new Vector<ConnectionBean>(maxNum);
		this.dbUrl = jb.getDbUrl();
		props.setProperty("user", jb.getUser());
        props.setProperty("password", jb.getPassword());
        if(jb.getClazz().equals("org.hhdbsql.Driver")){
        	props.setProperty("ApplicationName", name);//给连接池连接动态命名
		}
		
		try {
			Class.forName(jb.getClazz());
			for (int i = 0; i < maxNum; i++) {
			    ConnectionBean cb = new ConnectionBean(i);
			    replaceConn(cb);
			    connV.add(cb);
			}
			
			// The inspection loop has no exit condition; exceptions from a pass are logged and the
			// next pass runs 3 seconds later.
			Thread th = new Thread(new Runnable() {
				public void run() {
					while (true) {
						try {
							Thread.sleep(3000);
							checkConnection();
						} catch (Exception e) {
							e.printStackTrace();
							LM.error(LM.Model.DB_POOL.name(), e, "数据库连接池%s巡检线程执行出错", name);
						}
					}
				}
			});
			th.start();
		} catch (Exception e) {
			e.printStackTrace();
			LM.error(LM.Model.DB_POOL.name(), e, "创建数据库连接池 %s 出错", name);
			throw new Exception("创建数据库连接池出错", e);
		}
	}

	public Connection getFromPool(){
	    ConnectionBean cb = threadCtrl.get();
	    if(cb != null) {
	        return cb.getConn(); // 1. 从当前线程的ThreadLocal缓存中查找看是否占用了连接
	    }
	    
		// Returns null when every bean is marked used, and the caller then fails at once instead
		// of waiting for a release.
		cb = getConnBean(); // 2.从当前闲置连接中获取一个连接
		if(cb == null) {
		    LM.error(LM.Model.DB_POOL.name(), "获取连接失败, 或许连接池已满, 请稍候再试");
		    throw new RuntimeException("获取连接失败, 或许连接池已满, 请稍候再试");
		} else  {
	        return cb.getConn();
		}
	}
	
	/**
	 * Synchronized so that two threads cannot both see the same bean as idle and claim it; the
	 * scan takes the lowest-indexed idle bean.
	 */
	private synchronized ConnectionBean getConnBean() {
        for (ConnectionBean newCb : connV) {
            if (! newCb.isUsed()) {
                setThreadLocal(newCb);
                return newCb; 
            }
        }
        return null;
	}

	private void checkConnection() throws SQLException  {
	    for(ConnectionBean cb : connV) {
	        Thread t = cb.getThread();
	        // A thread that ended without calling putToPool still owns its bean, so the connection
	        // is closed, reopened and the bean freed.
	        if(t != null && ! t.isAlive()) {
                LM.debug(LM.Model.DB_POOL.name(), "替换数据库连接池%s的不可用(%s)连接", name, "线程已结束");
                cb.getConn().close();
                replaceConn(cb);
                cb.setUsed(false);
                cb.setThread(null);
	        } else if(!cb.isUsed() && ! isConnGood(cb.getConn())) {
	            LM.debug(LM.Model.DB_POOL.name(), "替换数据库连接池%s的不可用(%s)连接", name, "连接为空或关闭");
                replaceConn(cb);
	        }
	    }
	}

	/**
	 * Does nothing if the current thread holds no connection, so repeated calls are harmless.
	 */
	public void putToPool() throws SQLException {
	    ConnectionBean cb = threadCtrl.get();
	    if(cb == null) {
	        return;
	    }
	    
	    // 线程释放连接
	    threadCtrl.remove();
	    cb.setUsed(false);
	    cb.setThread(null);
	    
	    // 重置自动提交状态
	    Connection conn = cb.getConn();
        // Restores auto-commit so the next borrower starts from the driver default.
        if(isConnGood(conn) && ! conn.getAutoCommit()) {
            conn.setAutoCommit(true);
        }
	}

    private void replaceConn(ConnectionBean cb) throws SQLException {
        Connection conn = null;
        int tryTimes = 0;
        // tryTimes grows only when getConnection itself fails; after the third failure tryTimes is
        // 3, the loop breaks and a RuntimeException follows. If the connection opens but SET
        // search_path fails, conn is already non-null and is kept.
        while(conn == null) {
            Statement stat = null;
            try{
                conn = DriverManager.getConnection(dbUrl, props);
                stat = conn.createStatement();
                stat.executeUpdate("SET search_path TO "+jdbcBean.getSchema());
                

            }catch(SQLException e) {
                e.printStackTrace();
                if(conn == null) {
                    LM.error(LM.Model.DB_POOL.name(), e, "第%d次获取数据库连接失败", ++tryTimes);
                    SleepUtil.sleep1000();
                }
            }finally {
                if(stat != null)stat.close();
            }
            if(tryTimes > 2) {
                break;
            }
        }
        
        if(conn == null) {
            throw new RuntimeException("通过驱动替换数据库连接出错");
        } else {
            cb.setConn(conn);
        }
    }
	
    /**
     * Records the owner thread so checkConnection can detect owners that have died.
     */
    private void setThreadLocal(ConnectionBean cb) {
        cb.setThread(Thread.currentThread());
        cb.setUsed(true);
        threadCtrl.set(cb);
    }

    private static boolean isConnGood(Connection conn) throws SQLException{
        return conn!=null && !conn.isClosed();
    }

    /**
     * Returns the pool's own vector, not a copy.
     */
    public Vector<ConnectionBean> getConnBeanVector() {
        return connV;
    }

    public JdbcBean getJdbcBean() {
        return jdbcBean;
    }

    public int getSize() {
        return connV.size();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
