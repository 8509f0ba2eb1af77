<!DOCTYPE html>
<html>
<head><title>Maintenance mode: search configuration</title></head>
<body>
<h1>Search configuration</h1>
<#list messages as m><p class="error">${m.message}</p></#list>
<form method="post">
  <label>Search servers (URLs separated by commas) <input type="text" name="search.servers" value="${search.servers!}"></label>
  <button type="submit">Submit</button>
</form>
</body>
</html>
