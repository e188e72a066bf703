<%-- closes what header.jsp opens --%>
</tr>
</table>
</body>
</html>
