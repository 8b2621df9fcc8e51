package tpme.PMES.timebargain.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.rmi.ConnectException;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import tpme.PMES.timebargain.AppMonitor.AppMonitor;
import tpme.PMES.timebargain.service.dao.BasicDao;

/**
 * Routes calls on one RMI service across server groups; each enabled server map caches its stub
 * under the key "rmi", which a background thread refills every 2 seconds while it is null.
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class RMIClientAgency {
	private static final transient Log log = LogFactory.getLog(RMIClientAgency.class);
	private String moduleId;
	private String serviceName;
	private int hostIPHashCode=0;
	/**
	 * PC端与手机端会话的模块标识
	 */
	public static final String PC_SESSION_MODULE_ID = "P";
	public static final String MOBILE_SESSION_MODULE_ID = "M";
 
	/**
	 * 服务的配置信息
	 */
	private List<Map<String, Object>> serviceConfig;
	/**
	 * 所有的服务对象的信息（根据组分组）
	 */
	private Map<Integer, List<Map<String, Object>>> serverByGroupMap;
	/**
	 * 所有的服务组标识
	 */
	private List<Integer> groupIdList;

	/**
	 * 重新加载服务
	 */
	private ReloadingThread reloadingThread;

	/**
	 * 得到随机对象实例
	 */
	private Random random;

	/**
	 * 构造方法
	 * @param moduleId 当前模块标识
	 * @param serviceName RMI服务对象名
	 * @param source 数据库连接池
	 */
	public RMIClientAgency(String moduleId,String serviceName,DataSource source){
		this.moduleId = moduleId;
		this.serviceName = serviceName;
		//获得对应客户端的信息
		serviceConfig = BasicDao.getAllLBServerName(this.moduleId,source);
		init();
	}

	/**
	 * 构造方法
	 * @param moduleId 当前模块标识
	 * @param serviceName RMI服务对象名
	 * @param services 所有RMI服务对象列表
	 */
	public RMIClientAgency(String moduleId,String serviceName,List services) {
		this.moduleId = moduleId;
		this.serviceName = serviceName;

		//获得对应客户端的信息
		this.serviceConfig = services;
		init();
	}
	/**
	 * 初始化
	 */
	private void init(){
		// When this check or the host lookup fails, groupIdList stays null and every invoke method
		// throws.
		if(serviceConfig==null){
			log.error("RMIClientAgency未获取到任何服务信息！");
			return;
		}
		try{
			// The local address hash fixes the group invokeByIp starts from, the same for every
			// call from this host.
			this.hostIPHashCode = Math.abs(InetAddress.getLocalHost().getHostAddress().hashCode());
		}catch(UnknownHostException e){
			log.error("RMIClientAgency获取本机IP异常"+e);
			return;
		}

		random = new Random();

		this.reloadingThread = new ReloadingThread();
		this.serverByGroupMap = new HashMap<Integer,List<Map<String, Object>>>();

		List<Map<String,Object>> list;
		for (Map s : serviceConfig) {
			if(!"Y".equalsIgnoreCase(s.get("Server_Enabled").toString())){ //是否激活
				continue;
			}
			int group = Integer.valueOf(s.get("Server_GroupId").toString());

			list =  serverByGroupMap.get(group);
			if(list==null){
				list = new ArrayList<Map<String,Object>>();
				serverByGroupMap.put(group, list);
			}
			//第一次还未成功注册,如果出现失败则线程去重新加载
			reloadingThread.reLookup(s,null);
			list.add(s);
		}
		
		// With no enabled server, the reloading thread is never started.
		if(serverByGroupMap.size()==0){
			log.error("RMIClientAgency未获取到任何可用服务信息！moduleId="+moduleId);
		} else {
			groupIdList = new ArrayList<Integer>();
			// Group order follows HashMap key iteration, so indexes into groupIdList are not
			// sorted by group id.
			Iterator<Integer> it = serverByGroupMap.keySet().iterator();
			while(it.hasNext()){
				groupIdList.add(it.next());
			}
			//启动远程RMI的reloading线程
			reloadingThread.setDaemon(true);
			reloadingThread.start();
		}
	}

	/**
	 * 根据组标识执行远程方法
	 * @param group 组标识
	 * @param methodName 远程方法名
	 * @param args 参数
	 * @return 返回远程方法执行结果
	 * @throws Exception 执行出现异常
	 */
	private Object execute(int group,String methodName,Object ... args) throws Exception{
		Exception e=null;
		List<Map<String, Object>> l = serverByGroupMap.get(group);	
		List<Integer> polling = new ArrayList<Integer>();
		//轮询锁
		for(int i=0;i<l.size();i++){
			polling.add(i);
		}
		
		Map<String,Object> s;
		int pollingIndex;
		for(int i=0;i<l.size();i++){
			//根据随机数取轮询锁
			pollingIndex = random.nextInt(polling.size());
			s = l.get(polling.get(pollingIndex));
			//删除这位置轮询锁
			polling.remove(pollingIndex);
			
			//获取远程对象
			Remote remote = getRemote(s);
			if(remote==null){
				 e = new RuntimeException("未找到远程服务对象");
				continue;
			} else {
				//根据方法和参数 获取远程对象方法
				Method method = getRemoteMethod(remote,methodName,args);
				if(method!=null) {
					//远程调用方法
					try {
						return getReturnObject(s,remote,methodName,method,args);
					} catch (Exception e2) {
						e= e2;
					}
				} else {
					e = new RuntimeException("反射获取方法失败");
					continue;
				}
			}
		}
		// Only the last server's failure reaches the caller.
		throw e;
	}
	
	/**
	 * 根据服务信息得到远程对象
	 * @param serviceInfo 服务信息
	 * @return 返回远程对象，获取失败则返回null
	 */
	private Remote getRemote(Map<String,Object> serviceInfo){
		//获取远程对象
		return (Remote)serviceInfo.get("rmi");
	}
	
	/**
	 * 根据远程对象和方法信息反射得到方法对象
	 * @param remote 远程对象
	 * @param methodName 方法名
	 * @param args 参数
	 * @return 返回方法对象
	 */
	private Method getRemoteMethod(Remote remote,String methodName,Object ... args){
		Method method=null;
		try {
			// Parameter types come from the arguments' runtime classes, and getMethod needs an
			// exact match, so a method declared with int or a supertype parameter is not found; a
			// null argument also fails the lookup.
			Class[] ArgumentsClass = new Class[args.length];
			for(int i=0,j=args.length;i<j;i++){
				if(null == args[i]){
					throw new Exception("RMI_INVOKE:" + methodName + ", 参数有空值");
				}
				ArgumentsClass[i]=args[i].getClass();
			}
			
			//获取远程方法
			method = remote.getClass().getMethod(methodName, ArgumentsClass);
			
		}catch(Exception e) {
			log.error("反射获取方法失败 : " + e);
		}
		return method;
	}
	
	/**
	 * 调用远程方法，连接异常时重新查找远程对象并重试一次
	 * @param serviceInfo 服务信息
	 * @param remote 远程对象
	 * @param methodName 方法名
	 * @param method 方法对象，为null时重新查找远程对象和方法
	 * @param args 参数
	 * @return 返回远程方法执行结果
	 * @throws Exception 执行出现异常
	 */
	private Object getReturnObject(Map<String,Object> serviceInfo,Remote remote,String methodName,Method method,Object ... args) throws Exception{
		Object result =null;
		boolean retryFlag = false; //是否需要重试
		boolean isResetMethod = method==null;
		
		// If another thread already replaced the stub, that stub is reused; if the stored one is
		// null, the method lookup fails and the call ends with an error.
		if(isResetMethod){ //重新查找
			//重新连接远程对象
			remote = reloadingThread.reLookup(serviceInfo,remote);
			//获取远程方法
			method= getRemoteMethod(remote,methodName,args);
		}
		
		if(method!=null){
			//调用底层方法
			try {
				result = method.invoke(remote,args);
			} catch (IllegalArgumentException e) {
				log.error("反射调用参数非法 : " + e);
				throw e;
			} catch (IllegalAccessException e) {
				log.error("反射调用参数非法 : " + e);
				throw e;
			} catch (InvocationTargetException e) { //后台服务抛出异常
				//服务端出现异常
				Throwable cc = e.getCause();					
				// Only connection-type causes trigger a retry; any other cause is rethrown
				// unwrapped so callers see the server's own exception.
				if( cc instanceof NoSuchObjectException ||
					cc instanceof ConnectException ||
					cc instanceof SocketException ||
					(cc instanceof RemoteException && cc.getCause() instanceof SocketException)
					){
					//重试标识
					retryFlag=true;
					log.info("反射调用连接异常 : " + cc);
					if(isResetMethod){ // 重试仍连接异常则抛出，由调用方换下一台服务器
						throw (Exception)cc;
					}
				} else {
					throw  (Exception)(cc==null?e:cc);
				}
			}  
			// The retry passes a null method, so it runs with isResetMethod set and cannot retry
			// again: a connection error there is thrown, never returned as a null result.
			if(retryFlag && !isResetMethod){ // 首次调用连接异常则重新查找后重试一次
				result = getReturnObject(serviceInfo,remote, methodName, null, args);
			}
		} else {
			throw new RuntimeException("反射获取方法失败");
		}
		return result;
	}
	
	/**
	 * 根据组标识列表顺序执行方法
	 * @param retryFlag 是否需要重试（true:轮训执行轮训方法，false:只执行一次轮训方法）
	 * @param index 轮询起始位置
	 * @param methodName 方法名
	 * @param args 参数
	 * @return 返回执行结果
	 * @throws Exception 执行出现异常
	 */
	private Object executeByGroupListIndex(boolean retryFlag,int index,String methodName,Object ... args) throws Exception{
		int i=index;
		if(retryFlag){
			// Tries size-1 groups here, swallowing failures, then the last one below, whose
			// exception propagates. Example: 3 groups, index 2 gives groups 2 and 0 here, then
			// group 1.
			int maxIndex = groupIdList.size()-1+index;
			for(;i<maxIndex;i++){
				try {
					return execute(groupIdList.get(i%groupIdList.size()),methodName,args);
				} catch(Exception e) {
					log.debug(e);
				}
			}//生成一个轮询锁 循环次数和组server的数目一致
		} 

		//执行远程方法
		return execute(groupIdList.get(i%groupIdList.size()),methodName,args);
	}
	
	/**
	 *  根据IP的HASH值来选择组
	 * @param methodName 方法名
	 * @param args 参数
	 * @return 返回执行结果
	 * @throws Exception 执行出现异常
	 */
	public Object invokeByIp(String methodName,Object ... args) throws Exception{
		if(groupIdList==null){
			throw new RuntimeException("RMIClientAgency未获取到任何可用服务信息！moduleId="+moduleId);
		} else {
			return executeByGroupListIndex(true,Math.abs(hostIPHashCode%groupIdList.size()),methodName,args);
		}	
	}
	
	/**
	 * 随机再选择连接的组来执行
	 * @param methodName 方法名
	 * @param args 参数
	 * @return 返回执行结果
	 * @throws Exception 执行出现异常
	 */
	public Object invokeRandom(String methodName,Object ... args) throws Exception{
		if(groupIdList==null){
			throw new RuntimeException("RMIClientAgency未获取到任何可用服务信息！moduleId="+moduleId);
		} else {
			return executeByGroupListIndex(true,random.nextInt(groupIdList.size()),methodName,args);
		}
	}
	
	/**
	 * 通过交易标识选择组来执行
	 * @param tradeId 交易标识
	 * @param methodName 方法名
	 * @param args 参数
	 * @return 返回执行结果
	 * @throws Exception 执行出现异常
	 */
	public Object invokeByTradeId(String tradeId,String methodName,Object ... args) throws Exception{
		if(groupIdList==null){
			throw new RuntimeException("RMIClientAgency未获取到任何可用服务信息！moduleId="+moduleId);
		} else {
			int ih;
			if(null==tradeId){
				//如果没有指定交易id,随机得到一个
				ih =random.nextInt();
			} else{
				//获取hashcode
				ih = tradeId.hashCode();
			}
			// With retryFlag false only one group is tried. The +1 shifts the pick: with 3 groups,
			// hash 5 gives index 3, which wraps to group 0.
			return executeByGroupListIndex(false,Math.abs(ih%groupIdList.size())+1,methodName,args);
		}
	}
	
	/**
	 * 对所有组进行远程方法调用
	 * @param methodName 方法名
	 * @param args 参数
	 * @return 返回调用结果，为List集合
	 * @throws Exception 执行出现异常
	 */
	public Object poll(String methodName,Object ... args) throws Exception{
		if(groupIdList==null){
			throw new RuntimeException("RMIClientAgency未获取到任何可用服务信息！moduleId="+moduleId);
		} else {
			List result = new ArrayList();
			for(int i=0;i<groupIdList.size();i++){
				// The first group that fails throws, and the results already collected are
				// dropped.
				result.add(execute(groupIdList.get(i),methodName,args));
			}
			return result;
		}
	}

	/**
	* 重新加载远程对象的线程
	*/
	private class ReloadingThread extends Thread {
		
		/**
		 * 根据map中的信息建立远程对象的关联
		 * @param map 信息
		 * @param old 原远程对象（若原对象没有则传null）
		 * @return 返回远程对象
		 */
		private Remote reLookup(Map<String,Object> map,Remote old){
			//同步多线程，避免同时查找
			synchronized(map){
				// The map's lock serializes lookups per server; a caller holding the stale stub
				// old gets whatever another thread stored meanwhile instead of looking up again.
				Remote remote = null;
				try{
					if(old == null && map.get("rmi") != null){ //不存在原有远程对象则不进行关联
						 return (Remote)map.get("rmi");
					}else if(old != null){
						if(map.get("rmi") == null){ //原等待远程对象已跳转
							 return null;
						}else  if(map.get("rmi") != null && !old.equals(map.get("rmi"))){
							return (Remote)map.get("rmi");
						}
					}
					String url = "rmi://"+map.get("Server_Url").toString()
					+":"+map.get("Server_Port").toString()+"/"+serviceName;
					remote = Naming.lookup(url);
					map.put("rmi", remote);
					
					log.info("RMIClient加载"+serviceName+"<"+map.get("Server_Id")+">成功。"+url);
				}catch(Exception e){
					// A failed lookup clears the cached stub so the reloading thread retries it.
					map.put("rmi", null);
					log.info("RMIClient加载"+serviceName+"<"+map.get("Server_Id")+">失败。"+e);
				}
				return remote;
			}
		}
		
		public void run(){
			log.info("重载RMI线程启动,moduleId="+moduleId);

			// A daemon thread, so it does not keep the process alive; an interrupt ends it.
			while (true) {
				try {
					AppMonitor.getInstance().add("rmi_reloading_"+moduleId,1L);
					if (serverByGroupMap != null && serverByGroupMap.size() > 0) {
						// 共多少个服务组需要维护加载
						for (int group : serverByGroupMap.keySet()) {
							List services = serverByGroupMap.get(group);
							if (services != null) {
								for (Iterator it = services.iterator(); it.hasNext();) {
									Map map = (Map) it.next();
									if(map==null) continue;
									if (map.get("rmi") == null ) {
										reLookup(map,null);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					log.info("重载RMI线程(moduleId="+moduleId+")异常"+e);
				} finally {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException ex) {
						log.error(ex);
						return;
					}
				}
			}
		}
	}
}
