<!DOCTYPE html>
<html>
<head><title>Maintenance mode: database configuration</title></head>
<body>
<h1>Database configuration</h1>
<p>The settings are written to the configuration file <code>${database.configurationFile!}</code>.</p>
<#list messages as m><p class="error">${m.message}</p></#list>
<form method="post">
  <label>Database type
    <select name="database.dbType">
      <option value="mysql"<#if (database.dbType!) == "mysql"> selected</#if>>MySQL</option>
      <option value="postgresql"<#if (database.dbType!) == "postgresql"> selected</#if>>PostgreSQL</option>
    </select>
  </label><br>
  <label>Host <input type="text" name="database.host" value="${database.host!}"></label><br>
  <label>Port <input type="text" name="database.port" value="${(database.port?c)!}"></label><br>
  <label>Database <input type="text" name="database.database" value="${database.database!}"></label><br>
  <label>Use SSL <input type="checkbox" name="database.ssl" value="true"<#if database.ssl> checked</#if>></label><br>
  <label>Username <input type="text" name="database.username" value="${database.username!}"></label><br>
  <label>Password <input type="text" name="database.password" value="${database.password!}"></label><br>
  <h2>Root login, used once to create the database and the user</h2>
  <label>Root username <input type="text" name="rootUsername" value="${rootUsername!}"></label><br>
  <label>Root password <input type="password" name="rootPassword"></label><br>
  <button type="submit">Submit</button>
</form>
</body>
</html>
