<!DOCTYPE html>
<html>
<head><title>Maintenance mode: license id</title></head>
<body>
<h1>License id</h1>
<#list messages as m><p class="error">${m.message}</p></#list>
<form method="post">
  <label>License id <input type="text" name="licenseId" value="${licenseId!}"></label>
  <button type="submit">Submit</button>
</form>
</body>
</html>
